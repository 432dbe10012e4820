/*
 * Writes mail parts, raw bytes and whole messages into files or persistence entries and, for whole
 * messages, reads the saved file back to pull out the first text body. Each write method opens its
 * stream into the shared os field, writes, closes it and resets the field to null, so
 * isOutputStreamUsed and closeOutputStream see only the stream of a write still in progress.
 * getFile reserves a unique empty file in the attachments buffer directory, which the name-based
 * writeToFile then fills and records as an AttachedFile. fetchMessage uses moveDownTheHeader to
 * read the top header, then fetchPartHeader and fetchPartContent to read the body up to the next
 * boundary, and finally decodes quoted-printable or UTF-7.
 */
package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.MailEncodingUtilities;
import com.inet.mail.api.SecurityUtils;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistenceFactory;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class MailFileMethods {

	private static final String LEER_STRING = "";
	/**
	 * Holds the stream of the write in progress; every write method resets it to null when done,
	 * so a non-null value means a write has opened a stream and not yet finished.
	 */
	private OutputStream os;


	public boolean isOutputStreamUsed() {
		return os != null;
	}

	public void closeOutputStream() throws IOException {
		if (isOutputStreamUsed()) {
			os.close();
		}
	}

	/**
	 * Carries the id text found while streaming a part, or the caller's previous value if none was
	 * found, plus whether the copy ended without an exception.
	 */
	class WritePartToFileResult {
		private final String possibleId;
		private final boolean success;

		WritePartToFileResult(String possibleId, boolean success) {
			super();
			this.possibleId = possibleId;
			this.success = success;
		}

		String getPossibleId() {
			return possibleId;
		}

		boolean isSuccess() {
			return success;
		}

	}

	/**
	 * Copies the part into the file in 4096-byte chunks, scanning each chunk with searchForID
	 * while checkForID is set; the first id found switches scanning off. On any failure the
	 * partial file is deleted and success is false.
	 */
	WritePartToFileResult writePartToFile(File file, Part p, boolean checkForID, String possibleId,
			String firstId) throws MessagingException {
		boolean erfolg = true;
		InputStream is = null;
		int anzahlZeichen = 4096;
		try {
			byte[] in_outtext = new byte[anzahlZeichen];
			os = new FileOutputStream(file);
			is = p.getInputStream();
			// The loop runs while the last read returned a positive count; at end of stream read
			// returns -1, which skips the write and ends the loop.
			while (anzahlZeichen > 0) {
				anzahlZeichen = is.read(in_outtext, 0, 4096);
				if (checkForID) {
					// At end of stream this is called with -1, which makes the search bound
					// negative, so the previous value comes back unchanged.
					possibleId = searchForID(firstId, anzahlZeichen, in_outtext, possibleId);
					if (possibleId != null)
						checkForID = false;
				}
				if (anzahlZeichen > -1) {
					os.write(in_outtext, 0, anzahlZeichen);
				}
			}
		} catch (Throwable e) {
			erfolg = false;
			try {
				file.delete();
			} catch (Throwable f) {
			}
			HDLogger.debug("Fehler bei " + file.getName() + " " + anzahlZeichen);
			HDLogger.error(e);
		} finally {
			try {
				os.close();
			} catch (Throwable e) {
			}
			// Resetting here makes isOutputStreamUsed report false once the copy is over, whether
			// it succeeded or not.
			os = null;
			try {
				is.close();
			} catch (Throwable e) {
			}
		}

		return new WritePartToFileResult(possibleId, erfolg);
	}

	/**
	 * Same chunked copy and id scan as the File variant, but into the persistence entry's output
	 * stream; on failure deleteValue removes the partial content.
	 */
	public WritePartToFileResult writePartToFile(PersistenceEntry file, Part p, boolean checkForID, String possibleId,
			String firstId) throws MessagingException {
		boolean erfolg = true;
		InputStream is = null;
		int anzahlZeichen = 4096;
		try {
			byte[] in_outtext = new byte[anzahlZeichen];
			os = file.getOutputStream();
			is = p.getInputStream();
			while (anzahlZeichen > 0) {
				anzahlZeichen = is.read(in_outtext, 0, 4096);
				if (checkForID) {
					possibleId = searchForID(firstId, anzahlZeichen, in_outtext, possibleId);
					if (possibleId != null)
						checkForID = false;
				}
				if (anzahlZeichen > -1) {
					os.write(in_outtext, 0, anzahlZeichen);
				}
			}
		} catch (Throwable e) {
			erfolg = false;
			try {
				file.deleteValue();
			} catch (Throwable f) {
			}
			HDLogger.debug("Fehler bei " + file.getName() + " " + anzahlZeichen);
			HDLogger.error(e);
		} finally {
			try {
				os.close();
			} catch (Throwable e) {
			}
			os = null;
			try {
				is.close();
			} catch (Throwable e) {
			}
		}
		return new WritePartToFileResult(possibleId, erfolg);
	}

	/**
	 * Searches the read bytes for the first occurrence of firstId and returns up to 30 bytes starting there,
	 * otherwise the given previous value.
	 */
	private String searchForID(String firstId, int signs, byte[] dataBytes, String posibleIdString) {
		char startChar = firstId.charAt(0);
		// The bound leaves firstId.length() + 15 bytes after each start position, e.g. 100 bytes
		// read and a 5-char id give i from 0 to 79.
		for (int i = 0; i < signs - (firstId.length() + 15); i++) {
			if (dataBytes[i] == startChar) {
				int n;
				for (n = 1; n < firstId.length(); n++) {
					if (dataBytes[i + n] != firstId.charAt(n)) {
						break;
					}
				}
				if (n == firstId.length()) {
					// E.g. 100 bytes read and a match at i = 79 give len = 11; a match at i = 10
					// gives 80, capped to 30.
					int len = signs - (i + 10);
					if (len > 30) {
						len = 30;
					}
					if (len > 0) {
						// The bytes are turned into text with the platform default charset.
						return new String(dataBytes, i, len);
					}
					return posibleIdString;
				}
			}
		}
		return posibleIdString;
	}

  /**
   * Creates the buffer directory if needed, cuts the name to its last backslash segment,
   * normalizes it and keeps at most its last 100 characters, so the extension survives.
   * Synchronized so that, on one instance, the existence check and createNewFile of one call are
   * not interleaved with another's.
   */
  @SuppressFBWarnings(value= "PATH_TRAVERSAL_IN",justification="method always takes not existing file")
	public synchronized File getFile(String name) {
		Path verzPath = TempDirectory.ATTACHMENTS_PUFFER;
		File file = verzPath.toFile();
		if (!file.exists()) {
			file.mkdirs();
		}
		// E.g. "C:\docs\a.pdf" becomes "a.pdf"; a name whose only backslash is at index 0 is not
		// cut here.
		if (name.indexOf('\\') > 0) {
			name = name.substring(name.lastIndexOf('\\') + 1);
		}

		name = FilePersistenceFactory.normalizeName(name, false);

		if (name.length() > 100) {
			name = name.substring(name.length() - 100);
		}

		File finalFile;

		// prefix with "X" until the name is not yet taken
		for (finalFile = verzPath.resolve(name).toFile(); finalFile.exists(); finalFile = new File(finalFile.getParent(),
				"X" + finalFile.getName())) {
			;
		}

		try {
			// Creating the empty file reserves the name, so the next call sees it as existing; an
			// IOException is rethrown unchecked.
			finalFile.createNewFile();

		} catch (IOException exc) {
			throw new UncheckedIOException(exc);
		}

		return finalFile;
	}

	void writeToFile(final File file, String content, final String encoding) {
		// For base64, every character with code 32 or lower is dropped first, so spaces and line
		// breaks of wrapped text do not reach the decoder; other content is written as bytes in
		// the platform default charset.
		if ("base64".equals(encoding)) {
			StringBuilder build = new StringBuilder();
			for (int i = 0; i < content.length(); i++) {
				if (content.charAt(i) > 32) {
					build.append(content.charAt(i));
				}
			}
			content = build.toString();
			writeToFile(file, SecurityUtils.decodeBase64(content.getBytes()));
		} else {
			writeToFile(file, content.getBytes());
		}
	}

	String writeToFile(final String fileName, final String fileExtention, final String content,
			final List<AttachedFile> allFiles, final boolean setBufferedContent) {

		// MailAttachmentUtilities chooses the name from fileName, extension and the files already
		// in allFiles; the caller's list is then extended with the new attachment.
		AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName(fileName, fileExtention, allFiles));

		anlage.setFile(this.getFile(anlage.getFileName()));
		writeToFile(anlage.getFile(), content.getBytes());

		if (setBufferedContent) {
			anlage.setBufferedContent(content);
		}

		allFiles.add(anlage);
		return anlage.getFileName();
	}

	void writeToFile(File file, byte[] content) {

		// The whole array is written in one call; errors are only logged, so callers get no
		// failure signal.
		try {
			os = new FileOutputStream(file);
			os.write(content);
		} catch (Throwable e) {
			HDLogger.debug("Fehler bei byte " + file.getName());
			HDLogger.error(e);
		} finally {
			try {
				os.close();
			} catch (Throwable e) {
			}
			os = null;
		}
		content = null;

	}

	public String writeToFile(File file, Message m, boolean fetchContent) {
		String contentStr = LEER_STRING;
		try {
			// The message is serialized in full, and the stream is closed before fetchMessage
			// reopens the file so that all bytes are on disk. The result is empty when
			// fetchContent is false or an error occurs.
			os = new FileOutputStream(file);
			m.writeTo(os);
			try {
				os.close();
			} catch (Throwable e) {
			}
			if (fetchContent) {
				contentStr = fetchMessage(file);
			}
		} catch (Throwable e) {
			HDLogger.error(e);
			try {
				os.close();
			} catch (Throwable f) {
			}
		} finally {
			os = null;
		}
		return contentStr;
	}

	private String fetchMessage(File targ) {
		String[] metaDaten = new String[3];
		String string = LEER_STRING;
		StringBuffer contentBuf = new StringBuffer();
		// ISO-8859-1 maps each byte to one char, so escapes and 8-bit bytes reach the decoders
		// unchanged.
		try (FileInputStream is = new FileInputStream(targ);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "8859_1"))) {
			moveDownTheHeader(reader, metaDaten);
			// metaDaten holds the content type, the boundary with its leading "--", and the
			// transfer encoding or charset; no type and no boundary means a single plain body.
			if ((metaDaten[0].length() == 0 && metaDaten[1].length() == 0) || metaDaten[0].startsWith("text/plain;") ) {
				fetchPartContent(reader, contentBuf, metaDaten[1]);
				if (metaDaten[2].equals("quoted-printable")) {
					string = decodePrintable(contentBuf.toString());
				} else if (metaDaten[2].equals("utf-7")) {
					string = MailEncodingUtilities.replaceUTF7codes(contentBuf.toString(), false);
				} else {
					string = contentBuf.toString();
				}
			} else if (metaDaten[0].startsWith("multipart/alternative;")) {
				// The reader stands just after the first boundary line, so this reads the first
				// part's header and then its body up to the next boundary; the encoding is taken
				// from that part header.
				String headerInfo = fetchPartHeader(reader);
				fetchPartContent(reader, contentBuf, metaDaten[1]);
				if (headerInfo.indexOf("Content-Transfer-Encoding: quoted-printable") > -1) {
					string = decodePrintable(contentBuf.toString());
				} else if (headerInfo.indexOf("charset=\"utf-7\"") > -1) {
					string = MailEncodingUtilities.replaceUTF7codes(contentBuf.toString(), false);
				} else {
					string = contentBuf.toString();
				}
			} else if (metaDaten[0].indexOf("multipart/") > -1) {
				String headerInfo = fetchPartHeader(reader);
				fetchPartContent(reader, contentBuf, metaDaten[1]);
				if (headerInfo.indexOf("Content-Transfer-Encoding: quoted-printable") > -1) {
					string = decodePrintable(contentBuf.toString());
				} else if (headerInfo.indexOf("charset=\"utf-7\"") > -1) {
					string = MailEncodingUtilities.replaceUTF7codes(contentBuf.toString(), false);
				} else {
					string = contentBuf.toString();
				}
			} else {
				// Any other structure leaves the result empty.
				HDLogger.debug("Can not handle Part structure from file!");
				HDLogger.warn("EmailReader: Can not handle Part structure from file!");
			}

			reader.close();
			is.close();
		} catch (Throwable e) {
			HDLogger.error(e);
		}

		return string;
	}

	/**
	 * Decodes quoted-printable escapes (=XX) and removes soft line breaks.
	 */
	private static String decodePrintable(String inString) {
		if (inString.indexOf('=') != -1) {
			final char chars[] = new char[inString.length()];
			int writePos = 0;
			for (int i = 0; i < inString.length(); i++) {
				char ch = inString.charAt(i);
				// An '=' among the last two characters is copied as is.
				if (ch == '=' && i < inString.length() - 2) {
					int result = parseInt(inString.charAt(i + 1), inString.charAt(i + 2));
					// "=" followed by a newline is a soft line break: skipping one extra position
					// drops the newline too, so "ab=\ncd" gives "abcd".
					if (result == -1) {
						i++;

					} else if (result != 0) {
						// E.g. "=3D" gives 61, written as '=', and i skips both hex digits.
						chars[writePos++] = (char) result;
						i += 2;
					} else {
						// A non-hex pair (or "=00") keeps the '=' literally; the following
						// characters are then handled as ordinary text.
						chars[writePos++] = ch;
					}
				} else {
					chars[writePos++] = ch;
				}
			}
			return new String(chars, 0, writePos);
		}
		return inString;
	}

	/**
	 * Parses two hex digits; returns -1 for a soft line break and 0 if not parseable.
	 */
	private static int parseInt(char charEins, char charZwei) {
		int result = 0;
		if (charEins == '-') {
			return 0;
		}
		if (charEins == '\n') {
			return -1;
		}

		int digit = Character.digit(charEins, 16);
		if (digit < 0) {
			return 0;
		}
		// The value is built negatively: 'C','3' gives -12, times 16 is -192, minus 3 is -195, and
		// negating returns 195.
		result = -digit;

		int multmin = -134217727;
		digit = Character.digit(charZwei, 16);
		if (digit < 0) {
			return 0;
		}

		if (result < multmin) {
			return 0;
		}
		result *= 16;
		if (result < -2147483647 + digit) {
			return 0;
		}
		result -= digit;
		return -result;
	}

	/**
	 * Reads until the blank line ending the top header while no boundary is known, or until the
	 * line equal to the boundary, which leaves the reader at the start of the first part.
	 */
	private void moveDownTheHeader(BufferedReader reader, String[] metaDaten) throws IOException {
		metaDaten[0] = LEER_STRING;
		metaDaten[1] = LEER_STRING;
		metaDaten[2] = LEER_STRING;
		int pos1;
		int pos2;
		String line;
		while ((line = reader.readLine()) != null) {
			// Once a boundary is known, blank lines of the preamble no longer stop the scan.
			if (line.length() == 0 && metaDaten[1].length() == 0) {
				return;
			} else if (line.length() > 0 && metaDaten[1].equals(line)) {
				return;
			} else if (line.startsWith("Content-Type: ")) {
				metaDaten[0] = line.substring(14);
				if (metaDaten[0].indexOf("boundary=\"") > 0) {
					// E.g. "multipart/mixed; boundary=\"abc\"" gives "--abc"; the last character
					// is taken as the closing quote.
					metaDaten[1] = "--" + metaDaten[0].substring(metaDaten[0].indexOf("boundary=\"") + 10,
							metaDaten[0].length() - 1);
				} else {
					// A folded header continues on the next line; indexOf equal to 1 means one
					// leading whitespace character, so "\tboundary=\"abc\"" gives "--abc".
					line = reader.readLine();
					if (line == null || (line.length() == 0 && metaDaten[1].length() == 0)) {
						return;
					} else if (line.indexOf("boundary=\"") == 1) {
						metaDaten[1] = "--" + line.substring(11, line.length() - 1);
					} else if (line.startsWith("Content-Transfer-Encoding: ")) {
						// The 27 characters of "Content-Transfer-Encoding: " are cut off, leaving
						// only the value.
						metaDaten[2] = line.substring(27);
					} else {
						// E.g. " charset=\"utf-7\"" stores utf-7, which fetchMessage compares with
						// "utf-7"; the closing quote is searched from pos1 + 10, so the value has
						// at least one character.
						if ((pos1 = line.indexOf("charset=\"")) > -1) {
							if ((pos2 = line.indexOf('"', pos1 + 10)) > -1) {
								metaDaten[2] = line.substring(pos1 + 9, pos2);
							}
						}
					}
				}
			} else if (line.startsWith("Content-Transfer-Encoding: ")) {
				metaDaten[2] = line.substring(27);
			}
		}

	}

	/**
	 * Collects the part header lines joined with '\n' up to the blank line, so fetchMessage can
	 * search them as one string.
	 */
	private String fetchPartHeader(BufferedReader reader) throws IOException {
		StringBuffer buf = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0) {
				return buf.toString();
			} else {
				buf.append(line).append('\n');
			}
		}
		return buf.toString();
	}

	private boolean fetchPartContent(BufferedReader reader, StringBuffer buf, String boundary) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			// A delimiter line starts with the boundary and has at most two extra characters,
			// covering "--abc" and the closing "--abc--". It returns false for the exact boundary
			// and true for the closing one or end of stream; with an empty boundary everything up
			// to the end is read.
			if (boundary.length() > 0 && line.startsWith(boundary) && line.length() < boundary.length() + 3) {
				if (line.length() == boundary.length()) {
					return false;
				} else {
					return true;
				}
			} else {
				buf.append(line).append('\n');
			}
		}
		return true;
	}

}
