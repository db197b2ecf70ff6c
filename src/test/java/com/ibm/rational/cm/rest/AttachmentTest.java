/*
 * Drives the attachment endpoints over HTTP as the admin user. Each test that uploads first calls
 * newRecordAttachments, which creates a record and keeps its URI in record so that deleteRecord,
 * run after every test, removes it again. upload builds the multipart body by hand, so a test
 * controls whether a description part is sent, the file names and the exact bytes. Results are
 * checked by reading the attachment list as JSON and matching the filename, filesize and
 * description text in it.
 */
package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.ibm.rational.cm.rest.properties.CMConfiguration;

/**
 * Issue 5, its jobs: list, upload and download a record's attachments. Uploads go to a Defect the test
 * creates and deletes afterwards; file names are unique so that nothing in the temporary
 * directory is touched.
 */
public class AttachmentTest extends ServletTestCase {

	/**
	 * The multipart delimiter; none of the uploaded contents in these tests contain it, so each
	 * part ends where the server expects.
	 */
	private static final String BOUNDARY = "----attachment-test-boundary";

	/**
	 * Stays null in tests that create no record, so deleteRecord then sends nothing.
	 */
	private String record;
	/**
	 * The nanoTime suffix gives each test instance its own file names, so uploads never overwrite
	 * or delete spooled files that belong to other uploads.
	 */
	private final String name = "att-" + System.nanoTime();

	@After
	public void deleteRecord() throws Exception {
		// The record is deleted with the Delete action through a PUT with an empty JSON object as
		// body.
		if (record != null)
			send(request(record + "?rcm.action=Delete", "Authorization", basic(ADMIN), "Content-Type", "application/json")
					.PUT(BodyPublishers.ofString("{}")));
	}

	/** @return the attachment collection of a new Defect */
	private String newRecordAttachments() throws Exception {
		// Creates a record of the type named in dc:type with only a Headline set.
		HttpResponse<String> r = send(request(DB + "/record", "Authorization", basic(ADMIN), "Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"dc:type\":{\"rdf:resource\":\"" + base + DB
						+ "/record-type/16777224\"},\"Headline\":\"With attachments\"}")));
		// The response body is the failure message, so a refused creation shows the server's
		// error.
		assertEquals(r.body(), 201, r.statusCode());
		// The new record's URI comes from Location; get() throws if the header is missing, failing
		// the test there.
		record = r.headers().firstValue("Location").get();
		return record + "/field/Attachments/attachment";
	}

	/** Posts a multipart body: a description field, then (file name, content) pairs. */
	private HttpResponse<String> upload(String path, String description, Object... files) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A null description leaves the description part out entirely.
		if (description != null)
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"description\"\r\n\r\n" + description + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		// files alternates names and byte arrays; for two files i takes 0 and 2, giving parts
		// named file0 and file2. An odd count or a non-byte[] content throws.
		for (int i = 0; i < files.length; i += 2) {
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"" + files[i]
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write((byte[]) files[i + 1]);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter ends with two extra dashes.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(request(path, "Authorization", basic(ADMIN), "Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
				.POST(BodyPublishers.ofByteArray(body.toByteArray())));
	}

	@Test
	public void listsTheAttachmentsOfARecord() throws Exception {
		HttpResponse<String> r = getAuth(RecordReadTest.RECORD + "/field/Attachments/attachment", "Accept", "application/json");
		assertEquals(200, r.statusCode());
		// The record read by RecordReadTest already carries a 34-byte file, so this test needs no
		// upload.
		assertTrue(r.body(), r.body().contains("\"filename\":\"steps.txt\",\"filesize\":34,\"description\":\"Steps to reproduce\""));
	}

	@Test
	public void uploadsFilesWithADescription() throws Exception {
		String attachments = newRecordAttachments();
		// Both files share the one description; their sizes, 5 and 11 bytes, are checked in the
		// list below.
		HttpResponse<String> r = upload(attachments, "Build logs", name + "-a.txt", "first".getBytes(StandardCharsets.UTF_8),
				name + "-b.txt", "second file".getBytes(StandardCharsets.UTF_8));
		assertEquals(r.body(), 201, r.statusCode());
		// Location points at the Attachments field, not at the attachment collection the upload
		// was posted to.
		assertEquals(record + "/field/Attachments", r.headers().firstValue("Location").get());
		assertTrue(r.body(), r.body().contains(name + "-a.txt") && r.body().contains(name + "-b.txt"));

		String list = getAuth(attachments, "Accept", "application/json").body();
		assertTrue(list, list.contains("\"filename\":\"" + name + "-a.txt\",\"filesize\":5,\"description\":\"Build logs\""));
		assertTrue(list, list.contains("\"filename\":\"" + name + "-b.txt\",\"filesize\":11,\"description\":\"Build logs\""));
	}

	@Test
	public void uploadWithoutFilesOrWithTwoOfOneName() throws Exception {
		String attachments = newRecordAttachments();
		// A description with no file part is refused with 400, and a body that is not multipart
		// with 415.
		assertEquals(400, upload(attachments, "nothing").statusCode());
		assertEquals(415, send(request(attachments, "Authorization", basic(ADMIN), "Content-Type", "application/octet-stream")
				.POST(BodyPublishers.ofString("x"))).statusCode());
		byte[] x = { 'x' };
		// Two files of one name in one upload give 409.
		assertEquals(409, upload(attachments, null, name + ".txt", x, name + ".txt", x).statusCode());
		// Removes any spooled copy the refused upload left behind; File.delete only returns false
		// when there is none.
		new File(CMConfiguration.getInstance().getTempAttachmentDir(), name + ".txt").delete();
		// An empty result list shows neither file of the refused upload was attached.
		assertTrue(getAuth(attachments, "Accept", "application/json").body().contains("\"oslc_cm:results\":[]"));
	}

	@Test
	public void leavesAnotherUploadsFileOfTheSameNameAlone() throws Exception {
		String attachments = newRecordAttachments();
		// the spooled file of another user's upload of the same name, not yet added to its record
		File other = new File(CMConfiguration.getInstance().getTempAttachmentDir(), name + ".txt");
		Files.write(other.toPath(), "other".getBytes(StandardCharsets.UTF_8));
		try {
			// The upload succeeds although a file of the same name already sits in the temporary
			// directory.
			assertEquals(201, upload(attachments, null, name + ".txt", "mine".getBytes(StandardCharsets.UTF_8)).statusCode());
			// The other file still holds "other", and the attachment's size is 4, the length of
			// "mine", so the upload used its own bytes.
			assertEquals("other", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
			assertTrue(getAuth(attachments, "Accept", "application/json").body().contains("\"filename\":\"" + name + ".txt\",\"filesize\":4"));
		} finally {
			other.delete();
		}
	}

	@Test
	public void downloadsTheUploadedBytes() throws Exception {
		String attachments = newRecordAttachments();
		// Every byte value from 0 to 255 once, so any text decoding or re-encoding on the way
		// would change the body.
		byte[] content = new byte[256];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) i;
		assertEquals(201, upload(attachments, null, name + " data.bin", content).statusCode());
		// Takes the first attachment id from the list, the only one on this new record.
		Matcher m = Pattern.compile("attachment/(1010-\\d+)").matcher(getAuth(attachments, "Accept", "application/json").body());
		assertTrue(m.find());

		// Read as a byte array so the body is compared exactly, not as decoded text.
		HttpResponse<byte[]> r = client.send(request(attachments + "/" + m.group(1), "Authorization", basic(ADMIN)).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode());
		assertArrayEquals(content, r.body());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/x-download"));
		// The space in the file name is sent percent-encoded as %20.
		assertEquals("attachment; filename*=utf-8''" + name + "%20data.bin", r.headers().firstValue("Content-Disposition").get());

		// An id without its dash part is malformed (400); a well-formed id with no attachment
		// gives 404.
		assertEquals(400, getAuth(attachments + "/1010").statusCode());
		assertEquals(404, getAuth(attachments + "/1010-1").statusCode());
	}
}
