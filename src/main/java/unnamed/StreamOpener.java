package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class StreamOpener {
	public static InputStream openStream(final String uri) throws IOException {
		String fileName = uri.trim();
		final String fileNameLowercase = fileName.toLowerCase();

		if (fileNameLowercase.startsWith("/")) {
			// local resource
			return StreamOpener.class.getResourceAsStream(fileName);
		} else if (fileNameLowercase.startsWith("rms://")) {
			return RmsStreamManager.openRmsInputStream(fileName.substring(6));
		} else {
			return Connector.openInputStream(fileName);
		}
	}

	public static DataInputStream openDataStream(final String uri) throws IOException {
		String fileName = uri.trim();
		final String fileNameLowercase = fileName.toLowerCase();

		if (fileNameLowercase.startsWith("/")) {
			// local resource
			InputStream is = StreamOpener.class.getResourceAsStream(fileName);
			// A missing resource or key yields null instead of a stream wrapping null.
			if (is == null) {
				return null;
			}
			return new DataInputStream(is);
		} else if (fileNameLowercase.startsWith("rms://")) {
			RecordStoreInputStream input = RmsStreamManager.openRmsInputStream(fileName.substring(6));
			if (input == null) {
				return null;
			}
			return new DataInputStream(input);
		} else {
			return Connector.openDataInputStream(fileName);
		}
	}

	public static void releaseStream(final String uri) {
		System.out.println("releaseStream (" + uri + ")");
		String fileName = uri.trim();
		final String fileNameLowercase = fileName.toLowerCase();
		// Only RMS streams and file URLs can be released; other schemes are ignored.
		if (fileNameLowercase.startsWith("rms://")) {
			RmsStreamManager.releaseRmsStream(fileName.substring(6));
		} else if (fileNameLowercase.startsWith("file://")) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(fileName, Connector.WRITE);
				fc.delete();
			} catch (Exception e) {
				Logger.logMessage("releaseStream(" + fileName + ")", e);
			}
			// The connection is closed even when the delete failed.
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
