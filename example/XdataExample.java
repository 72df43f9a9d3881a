/*
 * Example of the xdata client library: signs on, processes a request, writes its result as XML
 * to standard output and signs off. After the build, with the xdata server (or its stand-in) running:
 *     java -cp target/classes example/XdataExample.java http://127.0.0.1:8080 ann secret 'Name=Ann,Bob&City=Oslo,Rome'
 */
import com.jalrenex.faw.xdata.XdataClientRequest;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

public class XdataExample {
    public static void main(String args[]) throws Exception {
        String baseUrl= args[0];
        XdataClientRequest client= new XdataClientRequest();
        String sessionId= client.signOn(baseUrl, args[1], args[2], null, null, null);
        int responseId= client.process(baseUrl, sessionId, args[3]);
        TransformerHandler xml= ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        xml.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
        xml.setResult(new StreamResult(System.out));
        client.generateXML(baseUrl, sessionId, responseId, xml);
        System.out.println();
        client.signOff(baseUrl, sessionId);
    }
}
