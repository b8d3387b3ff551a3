package com.ibm.ts.citi.plugin.hamlet.visual;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.junit.Test;

public class HTMLViewerPanelTest {

	@Test
	public void showsThePageAtTheUrl() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] page = "<html><head><style>p {}</style></head><body><h1>Licence</h1><p>Terms &amp; conditions</p></body></html>"
				.getBytes(StandardCharsets.UTF_8);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		DumpFixture fx = new DumpFixture();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/licence";
			HTMLViewerPanel panel = new HTMLViewerPanel(fx.shell, SWT.NONE, url);
			if (panel.browser != null) {
				assertEquals(url, panel.browser.getUrl());
			} else {
				assertEquals("Licence\nTerms & conditions", panel.text.getText());
			}
		} finally {
			fx.dispose();
			server.stop(0);
		}
	}
}
