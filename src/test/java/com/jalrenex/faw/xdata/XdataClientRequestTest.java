/*
 * Integration tests that drive XdataClientRequest over real HTTP against an XdataServer started
 * once for the class on a free local port. Most tests sign on as ann to get a fresh session, then
 * exercise one group of calls: session checks, properties, stepwise row reading, the streamed text
 * result, IDF lookups and XML output. They assert on the values and GenException error numbers the
 * client gives. Sessions and results from earlier tests stay on the shared server, so each test
 * works only with the session and response IDs it creates itself.
 */
package com.jalrenex.faw.xdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrenex.faw.util.GenException;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import xdataserver.XdataServer;

public class XdataClientRequestTest {
    /**
     * Two columns, Name and City, with three comma-separated values each, so a processed result
     * has three rows: Ann/Oslo, Bob/Rome and Cy/Lima.
     */
    private static final String ROWS= "Name=Ann,Bob,Cy&City=Oslo,Rome,Lima";
    private static HttpServer server;
    private static String baseUrl;
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own client, while
     * server and baseUrl are static and shared.
     */
    private final XdataClientRequest client= new XdataClientRequest();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; bo's password holds &, = and %, so signing on
        // as bo only works if the client encodes the form fields.
        server= XdataServer.start(0, "ann=secret", "bo=a&b=c%");
        // Built from the port actually bound, since 0 was requested.
        baseUrl= "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer(){
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private String signOn() throws GenException {
        // Passes region EU, which propertiesAreKeptInTheSession reads back as the Region property.
        return client.signOn(baseUrl, "ann", "secret", "EU", null, null);
    }

    @Test
    public void signOnChecksTheUserAndSignOffEndsTheSession() throws Exception {
        String sessionId= signOn();
        // The returned session ID is the whole cookie, name included.
        assertTrue(sessionId.startsWith("JSESSIONID="));
        assertTrue(client.isSessionValid(baseUrl, sessionId));
        client.signOff(baseUrl, sessionId);
        // The same ID must be rejected once signed off.
        assertFalse(client.isSessionValid(baseUrl, sessionId));
        assertTrue(client.isSessionValid(baseUrl, client.signOn(baseUrl, "bo", "a&b=c%", null, null, null)));
        // A wrong password is expected as error -4008, an empty user name as -4002.
        assertEquals(-4008, assertThrows(GenException.class, () -> client.signOn(baseUrl, "ann", "wrong", null, null, null)).getErrNum());
        assertEquals(-4002, assertThrows(GenException.class, () -> client.signOn(baseUrl, "", "secret", null, null, null)).getErrNum());
    }

    @Test
    public void propertiesAreKeptInTheSession() throws Exception {
        String sessionId= signOn();
        // The & and % in the value must survive the form encoding both ways.
        client.setProperty(baseUrl, sessionId, "Color", "blue & 100%");
        assertEquals("blue & 100%", client.getProperty(baseUrl, sessionId, "Color"));
        assertEquals("EU", client.getProperty(baseUrl, sessionId, "Region"));
    }

    @Test
    public void processedRowsAreReadInSteps() throws Exception {
        String sessionId= signOn();
        int responseId= client.process(baseUrl, sessionId, ROWS);
        // Open starts reading the result from its first row.
        client.open(baseUrl, sessionId, responseId);
        XdataClientOutputColumn[] columns= client.getOutputColumns(baseUrl, sessionId, responseId);
        assertEquals("City", columns[1].getName());
        assertEquals("string", columns[1].getType());
        // Asking for 2 rows out of 3 gives exactly the first two.
        assertArrayEquals(new Object[][] {{"Ann", "Oslo"}, {"Bob", "Rome"}}, client.getNext(baseUrl, sessionId, responseId, 2));
        assertFalse(client.isEof(baseUrl, sessionId, responseId));
        // The second call gives only the one row left, not a padded pair, and reading is then at
        // its end.
        assertArrayEquals(new Object[][] {{"Cy", "Lima"}}, client.getNext(baseUrl, sessionId, responseId, 2));
        assertTrue(client.isEof(baseUrl, sessionId, responseId));
        client.close(baseUrl, sessionId, responseId);
        // Close discards the response ID, so reopening it fails.
        assertThrows(GenException.class, () -> client.open(baseUrl, sessionId, responseId));
    }

    @Test
    public void processExtendedStreamIsReadToItsEnd() throws Exception {
        // Try-with-resources closes the stream; the body is tab-separated text, a header line and
        // then one line per row, each ending in a newline.
        try (InputStream body= client.processExtended(baseUrl, signOn(), "Name=Ann,Bob&City=Oslo,Rome")) {
            assertEquals("Name\tCity\nAnn\tOslo\nBob\tRome\n", new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void idfDataIsFoundByResponseIdAndByRequestNumber() throws Exception {
        String sessionId= signOn();
        int responseId= client.process(baseUrl, sessionId, ROWS);
        // Lookup by session and response ID, with 0 as the request number.
        assertNotNull(client.getIDFData(baseUrl, 0, sessionId, responseId));
        // Lookup by request number alone, with no session and a response ID of 0.
        assertNotNull(client.getIDFData(baseUrl, responseId, null, 0));
        assertThrows(GenException.class, () -> client.getIDFData(baseUrl, 0, sessionId, responseId + 100));
    }

    @Test
    public void generateXmlWritesEveryRowOrTheError() throws Exception {
        String sessionId= signOn();
        int responseId= client.process(baseUrl, sessionId, ROWS);
        StringWriter xml= new StringWriter();
        client.generateXML(baseUrl, sessionId, responseId, xmlTo(xml));
        assertTrue(xml.toString().contains("<rows><row><Name>Ann</Name><City>Oslo</City></row><row><Name>Bob</Name>"
                + "<City>Rome</City></row><row><Name>Cy</Name><City>Lima</City></row></rows>"));

        StringWriter error= new StringWriter();
        // For an unknown response ID, generateXML writes an error element carrying -4008 to the
        // handler before it throws.
        assertThrows(GenException.class, () -> client.generateXML(baseUrl, sessionId, responseId + 100, xmlTo(error)));
        assertTrue(error.toString().contains("<error number=\"-4008\""));
    }

    /**
     * No indent property is set, so the XML comes out on one line and the exact substring checks
     * can match it.
     */
    private static TransformerHandler xmlTo(StringWriter writer) throws Exception {
        TransformerHandler handler= ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(new StreamResult(writer));
        return handler;
    }
}
