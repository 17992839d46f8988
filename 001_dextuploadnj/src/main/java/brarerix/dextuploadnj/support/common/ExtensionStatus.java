/*
 * Holds the state of one extension upload and stores it as a small UTF-8 XML file at
 * statusFilePath. serialize writes toXmlString to that path, and deserialize reads the same tags
 * back into a fresh instance, so tag names in the two must match. The action type and key are
 * never written, so after deserialize they keep their constructor defaults. isDone compares the
 * expected size with the locally received size.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.IoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionStatus {
	// Constructor

	public ExtensionStatus() {
		// Every instance starts as NotExtension with null texts and zero sizes; deserialize relies
		// on these defaults for any tag the file lacks.
		setActionType(ExtensionActionType.NotExtension);
		setKey(null);
		setRemotePath(null);
		setFilename(null);
		setFileSize(0L);
		setModified(null);
		setStatusFilePath(null);
		setLocalFilePath(null);
		setLocalFileSize(0L);
	}

	// Static Method

	public static void serialize(ExtensionStatus status) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;

		try {
			// This stream constructor creates or truncates the file, so earlier contents are
			// replaced, not appended to.
			fos = new FileOutputStream(status.getStatusFilePath());
			osw = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(osw);

			bw.write(status.toXmlString());

		} catch (FileNotFoundException exp1) {
			// serialize declares no checked exceptions, so each I/O failure is rewrapped in this
			// exception, which must therefore be unchecked.
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Serializing the status to a file.]", exp1);
		} catch (UnsupportedEncodingException exp2) {
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Serializing the status to a file.]", exp2);
		} catch (IOException exp3) {
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Serializing the status to a file.]", exp3);
		} finally {
			// No explicit flush follows the write, so the buffered text reaches the file only when
			// IoUtil.closeIO closes the writer.
			IoUtil.closeIO(bw, osw, fos);
		}
	}

	/**
	 * Returns the first child's text when it is a text or CDATA node. Otherwise it falls back to
	 * the element's node value, which DOM defines as null for elements, so a tag with no content
	 * yields null.
	 */
	private static String getCDATA(Element element) {
		Node child = element.getFirstChild();
		if ((child != null) && (child instanceof CharacterData)) {
			return ((CharacterData) child).getData();
		} else {
			return element.getNodeValue();
		}
	}

	public static ExtensionStatus deserialize(String statusFilePath) throws FileNotFoundException {
		ExtensionStatus status = new ExtensionStatus();

		status.setStatusFilePath(statusFilePath);
		File file = new File(statusFilePath);
		// The missing-file case is checked before the try, so it surfaces as a checked
		// FileNotFoundException rather than being wrapped like the parse errors below.
		if (false == file.exists())
			throw new FileNotFoundException(
					String.format(
							"[DEXTNJ: Deserializing the status from a file.] The status file[%1$s] does not exist.",
							statusFilePath));
		try {
			String str = null;

			// Parse the XML format of status file to build a document object.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// The status file never carries a DTD, so reject any to keep external entities out.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			doc.getDocumentElement().normalize();

			// Get file-name element
			NodeList nodes = doc.getElementsByTagName("file-name");
			// Only the first element of each tag is read, and an absent tag leaves the constructor
			// default in place.
			if (nodes.getLength() > 0)
				status.setFilename(getCDATA((Element) nodes.item(0)));

			// Get file-size element
			nodes = doc.getElementsByTagName("file-size");
			if (nodes.getLength() > 0) {
				str = getCDATA((Element) nodes.item(0));
				// A size tag with no text gives null here, and Long.parseLong then throws; like
				// any parse error, the catch below wraps it.
				status.setFileSize(Long.parseLong(str));
			}

			// Get file-modified element
			nodes = doc.getElementsByTagName("file-modified");
			if (nodes.getLength() > 0)
				status.setModified(getCDATA((Element) nodes.item(0)));

			// Get remote-file-path element
			nodes = doc.getElementsByTagName("remote-file-path");
			if (nodes.getLength() > 0)
				status.setRemotePath(getCDATA((Element) nodes.item(0)));

			// Get local-file-path element
			nodes = doc.getElementsByTagName("local-file-path");
			if (nodes.getLength() > 0)
				status.setLocalFilePath(getCDATA((Element) nodes.item(0)));

			// Get local-file-size element
			nodes = doc.getElementsByTagName("local-file-size");
			if (nodes.getLength() > 0) {
				str = getCDATA((Element) nodes.item(0));
				status.setLocalFileSize(Long.parseLong(str));
			}

		} catch (Exception exp) {
			// Every failure inside the try, including XML and number-format errors, ends here as
			// an unchecked upload-failed exception.
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Deserializing the status from a file.]",
					exp);
		}

		return status;
	}

	// Instance Method

	public boolean isDone() {
		// True when the received count equals the expected one, e.g. 5000 of 5000; a fresh
		// instance is also done because both sizes start at 0.
		if (getFileSize() == getLocalFileSize())
			return true;
		else
			return false;
	}

	public String toResponseString() {
		// Example: key abc with 1024 bytes received gives key=abc;size=1024, and a null key prints
		// as null.
		return String.format("key=%1$s;size=%2$d", getKey(), getLocalFileSize());
	}

	public String toXmlString() {
		StringBuilder sb = new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<dextuploadnj-file>");
		sb.append(String.format("<file-name><![CDATA[%1$s]]></file-name>", getFilename()));
		sb.append(String.format("<file-size><![CDATA[%1$d]]></file-size>", getFileSize()));
		sb.append(String.format("<file-modified><![CDATA[%1$s]]></file-modified>", getModified()));
		sb.append(String.format("<remote-file-path><![CDATA[%1$s]]></remote-file-path>", getRemotePath()));
		sb.append(String.format("<local-file-path><![CDATA[%1$s]]></local-file-path>", getLocalFilePath()));
		sb.append(String.format("<local-file-size><![CDATA[%1$d]]></local-file-size>", getLocalFileSize()));
		sb.append("</dextuploadnj-file>");

		return sb.toString();
	}

	@Override
	public String toString() {
		return this.toXmlString();
	}

	// Property

	private ExtensionActionType actionType;
	private String remotePath;
	private String filename;
	private long fileSize;
	private String key;
	private String modified;
	/**
	 * Path that serialize writes and deserialize reads; it is not itself stored in the XML.
	 */
	private String statusFilePath;
	private String localFilePath;
	private long localFileSize;

	public ExtensionActionType getActionType() {
		return actionType;
	}

	public void setActionType(ExtensionActionType actionType) {
		this.actionType = actionType;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getStatusFilePath() {
		return statusFilePath;
	}

	public void setStatusFilePath(String statusFilePath) {
		this.statusFilePath = statusFilePath;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public long getLocalFileSize() {
		return localFileSize;
	}

	public void setLocalFileSize(long localFileSize) {
		this.localFileSize = localFileSize;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}
}
