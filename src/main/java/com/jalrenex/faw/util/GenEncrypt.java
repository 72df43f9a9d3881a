/*
 * Scrambles text and integer ids with a small RSA-style scheme that raises each character to a
 * power modulo 143. encrypt applies the public exponent to each character and can write each
 * result as two hex digits. decrypt undoes the hex step first, then applies the inverse exponent
 * through decode. encodeId hides an id among random digits in a 24-character string before hex
 * encryption, and decodeId reverses that layout.
 */
package com.jalrenex.faw.util;

public class GenEncrypt {
    private static final int privateKey=0;
    private static final int p=11;
    private static final int q=13;
    /**
     * N is 143 and (p-1)(q-1) is 120. 7 times 103 is 721, one more than 6 times 120, so raising to
     * D undoes raising to e mod 143.
     */
    private static final int N=p*q;
    private static final int e=7;
    private static final int D=103;

    private static char codeEncode(char K){
        // Seventh powers of codes up to 142 stay below 2^53, so the double result is exact.
        // Results lie in 0..142, so only characters below 143 come back unchanged.
        return (char) ( Math.pow(K,e)%N );
    }

    public static char decode(char K) {
        int m= K;
        int y= K;
        int x= K;
        // y never changes, so each of the 51 passes multiplies m by K squared, giving K to the
        // power 1 + 2*51 = 103 mod N.
        for(int i=1; i<=(D-1)/2; i++) {
            x = (y*y)%N;
            m = (((x)%N)*m)%N;
        }
        return (char)m;
    }

    public static String encrypt(String tStr){
        return encrypt(tStr, false);
    }

    public static String encrypt(String tStr, boolean useHex) {
        StringBuffer sBuf= new StringBuffer();
        for(int i=0,hI=tStr.length(); i<hI; i++) {
            sBuf.append(codeEncode(tStr.charAt(i)));
        }
        if(useHex==true) {
            char[] cs=sBuf.toString().toCharArray();
            sBuf= new StringBuffer();
            for (char c : cs) {
                String hS=Integer.toHexString(c);
                if (hS.length() < 2) {
                    sBuf.append('0');
                }
                sBuf.append(hS);
            }
        }
        return sBuf.toString();
    }

    public static String decrypt(String tStr){
        return decrypt(tStr, false);
    }

    public static String decrypt(String tStr, boolean useHex) {
        StringBuffer sBuf= new StringBuffer();
        if(useHex==true) {
            byte[] bs=tStr.getBytes();
            for(int i=0,hI=bs.length; i<hI; i+=2) {
                sBuf.append((char)Integer.parseInt(new String(bs, i,2),16));
            }
            tStr=sBuf.toString();
            sBuf= new StringBuffer();
        }
        for(int i=0,hI=tStr.length(); i<hI; i++) {
            sBuf.append(decode(tStr.charAt(i)));
        }
        return sBuf.toString();
    }

    public static String encodeId(int uId) {
        int t=0,l=0;
        StringBuffer sBuf= new StringBuffer();

        String intStr= "" + Math.random();
        String uIdStr= "" +uId;

        intStr=intStr.substring(2);
        l=uIdStr.length();
        t=intStr.charAt(0)-'0'+1;// the first random digit sets the prefix length
        sBuf.append(intStr.substring(0,t));
        // The length always takes two digits, so id 42 adds "02" and then "42".
        if(l<10) sBuf.append('0');
        sBuf.append(l);
        sBuf.append(uIdStr);
        sBuf.append(intStr.substring(t));
        l=24-sBuf.length();
        for(int i=0; i<l; i++) {
            sBuf.append(intStr.charAt(i));
        }
        return (encrypt(sBuf.toString(), true));
    }

    public static int decodeId(String uStr) {
        String s=decrypt(uStr, true);
        // Mirrors encodeId: a leading digit 3 gives t=4, so positions 4..5 hold the length "02"
        // and positions 6..7 hold the id "42".
        int t=s.charAt(0)-'0'+1;
        int l=Integer.parseInt(s.substring(t,t+2));
        return Integer.parseInt(s.substring(t+2,t+2+l));
    }

    public static void main(String args[]){
        try {
            int uId = Integer.parseInt(args[0]);
            System.out.println("IN     : "+uId);
            String s = encodeId(uId);
            System.out.println("ENCODED: "+s);
            System.out.println("DECODED: "+decodeId(s));
        } catch(NumberFormatException nfe) {
            System.out.println("IN     : "+args[0]);
            String s = encrypt(args[0], true);
            System.out.println("ENCODED: "+s);
            System.out.println("DECODED: "+decrypt(s, true));
        }
    }
}
