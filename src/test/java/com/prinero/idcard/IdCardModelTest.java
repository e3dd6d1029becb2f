/*
 * Tests the ID-card model against a local HTTP server playing the remote host. The server records
 * each request's cookie, URI and body in posted, always sets a session cookie, and replies with
 * answer or, when answer is null, an empty 204. One test puts a card on the reader through the
 * file named by TERMB_CARD and checks the single event's fields, age, stored photo and URL. The
 * other checks photo upload, its error texts and a download that overwrites a file.
 */
package com.prinero.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.prinero.TestSupport;
import com.prinero.run.Application;
import com.prinero.util.ModelFactory;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdCardModelTest {
	private static HttpServer host;
	/**
	 * The server handler runs on another thread, hence volatile here and on posted.
	 */
	private static volatile String answer;
	private static volatile String posted;

	@BeforeClass
	public static void remoteHost() throws Exception {
		host = TestSupport.http(ex -> {
			posted = ex.getRequestHeaders().getFirst("Cookie") + " " + ex.getRequestURI() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			ex.getResponseHeaders().add("Set-Cookie", "sid=S1; Path=/");
			TestSupport.answer(ex, answer == null ? 204 : 200, answer == null ? "" : answer);
		});
		TestSupport.settings("remotehost=localhost:" + host.getAddress().getPort(), "compcode=C01");
	}

	@Test
	public void readsFieldsAgeAndPhotoOncePerCard() throws Exception {
		File bmp = new File("card-photo.bmp");
		// A 102-pixel-wide bitmap makes the photo recognisable after conversion to JPEG.
		ImageIO.write(new BufferedImage(102, 126, BufferedImage.TYPE_3BYTE_BGR), "bmp", bmp);
		File card = new File(System.getenv("TERMB_CARD"));
		Files.writeString(card.toPath(), "name=张三\nsex=男\nnation=汉\nborndate=19900315\naddress=北京市\n"
				+ "idno=110101199003150011\nstartdate=20150101\nenddate=20350101\nphoto=" + bmp.getAbsolutePath() + "\n");
		List<String> reads = Collections.synchronizedList(new ArrayList<String>());
		Application.get().registerEvent("lndx_idcard_read", (event, str) -> reads.add(str));
		IdCardModel model = ModelFactory.getModel(IdCardModel.class);
		model.open();
		try {
			assertTrue(TestSupport.waitFor(() -> reads.size() == 1, 5000));
			Thread.sleep(1200);
			// Still one event after the wait: a card left on the reader is not reported again.
			assertEquals(1, reads.size());
			// the photo read is closed
			try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
				// Scans the process's open descriptors through /proc, so this runs only on Linux;
				// any link to a zp.bmp file fails it.
				assertFalse(fds.anyMatch(fd -> {
					try {
						return Files.readSymbolicLink(fd).toString().contains("zp.bmp");
					} catch (IOException e) {
						return false;
					}
				}));
			}
		} finally {
			model.close();
			card.delete();
		}
		JSONObject read = JSONObject.parseObject(reads.get(0));
		assertEquals("张三", read.getString("name"));
		assertEquals("男", read.getString("sex"));
		assertEquals("20350101", read.getString("endDate"));
		// The expected age is the current year minus the birth year 1990 from borndate.
		assertEquals(Year.now().getValue() - 1990, read.getIntValue("age"));
		File photo = new File(read.getString("photo"));
		// The photo goes under web/idcard in the classpath root and is named by the ID number with
		// a .jpeg extension.
		assertEquals(new File(Application.class.getResource("/").getFile(), "web/idcard/110101199003150011.jpeg"), photo);
		assertEquals(102, ImageIO.read(photo).getWidth());
		// The URL uses port 9092, not the test server's port.
		assertEquals("http://localhost:9092/idcard/110101199003150011.jpeg", read.getString("url"));
	}

	@Test
	public void uploadsThePhotoAndReportsErrors() throws Exception {
		IdCardModel model = ModelFactory.getModel(IdCardModel.class);
		File photo = new File(Application.class.getResource("/").getFile(), "web/idcard/42.jpeg");
		photo.getParentFile().mkdirs();
		Files.writeString(photo.toPath(), "JPEGDATA");

		// The spaces around the JSON check that the reply comes back trimmed.
		answer = " {\"success\":true} ";
		assertEquals("{\"success\":true}", model.uploadPhoto("C01:42"));
		// the session cookie that the host check got is sent with the upload, the compcode once
		assertTrue(posted, posted.startsWith("sid=S1 /lndx/lndxuploadphoto.do?settocompcodeenc=false&settocompcode=C01 "));
		assertTrue(posted, posted.contains("JPEGDATA") && posted.contains("IDCARD42") && posted.contains("C01"));

		answer = "<html><body>500</body></html>";
		// An HTML error page and an empty 204 reply each give their own error text.
		assertEquals("error:服务器错误!", model.uploadPhoto("C01:42"));
		answer = null;
		assertEquals("error:上传后服务器返回空!", model.uploadPhoto("C01:42"));
		// An argument without the company-code prefix, or with path segments in the ID, is refused
		// as invalid.
		assertEquals("error:请求参数不合法！", model.uploadPhoto("42"));
		assertEquals("error:请求参数不合法！", model.uploadPhoto("C01:../../42"));
		assertEquals("error:身份证编号为43的照片本地不存在，请重新刷卡!", model.uploadPhoto("C01:43"));

		// a download replaces what the file held
		File got = new File("got.txt");
		Files.writeString(got.toPath(), "old content");
		answer = "new";
		// download returns the HTTP status and writes the body over what the file held.
		assertEquals(200, ModelFactory.getPort().download("files/a.txt", got));
		assertEquals("new", Files.readString(got.toPath()));
	}
}
