/*
 * Wraps a commons-net LIST parser so that directory listings come back as this app's FTPFile. The
 * commons-net factory picks the parser from the system type in the config, and a Unix parser takes
 * its place when that fails. The returned parser passes preParse and readNextEntry straight
 * through. It converts each parsed entry field by field and tags it with serviceIdentifier.
 */
package com.elsavo.photosync.services.ftp.parser;

import com.elsavo.photosync.services.ftp.FTPClientConfig;
import com.elsavo.photosync.services.ftp.FTPFile;
import com.elsavo.photosync.services.ftp.FTPFileEntryParser;

import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * Picks the LIST parser for the server's system type from commons-net and hands its entries over
 * as this app's FTPFile. An unknown system type is read as a Unix listing.
 */
public class DefaultFTPFileEntryParserFactory {

	public FTPFileEntryParser createFileEntryParser(FTPClientConfig config, final String serviceIdentifier) {
		org.apache.commons.net.ftp.FTPFileEntryParser chosen;
		try {
			// commons-net throws ParserInitializationException for a system type it cannot map to
			// a parser.
			chosen = new org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory().createFileEntryParser(config);
		} catch (ParserInitializationException e) {
			chosen = new UnixFTPEntryParser();
		}
		// A final copy, so the anonymous class below can capture the chosen parser.
		final org.apache.commons.net.ftp.FTPFileEntryParser parser = chosen;

		return new FTPFileEntryParser() {
			@Override
			public List<String> preParse(List<String> original) {
				return parser.preParse(original);
			}

			@Override
			public FTPFile parseFTPEntry(String listEntry) {
				org.apache.commons.net.ftp.FTPFile entry = parser.parseFTPEntry(listEntry);
				// A line that the commons-net parser cannot read yields null, and it is passed on
				// as null instead of a half-filled FTPFile.
				if (entry == null) {
					return null;
				}
				FTPFile file = new FTPFile();
				file.setServiceIdentifier(serviceIdentifier);
				file.setType(entry.getType());
				file.setName(entry.getName());
				file.setLength(entry.getSize());
				file.setHardLinkCount(entry.getHardLinkCount());
				file.setUser(entry.getUser());
				file.setGroup(entry.getGroup());
				file.setTimestamp(entry.getTimestamp());
				file.setRawListing(entry.getRawListing());
				file.setLink(entry.getLink());
				// Walks every access level from USER_ACCESS to WORLD_ACCESS and every permission
				// from READ_PERMISSION to EXECUTE_PERMISSION, copying each flag.
				for (int access = FTPFile.USER_ACCESS; access <= FTPFile.WORLD_ACCESS; access++) {
					for (int permission = FTPFile.READ_PERMISSION; permission <= FTPFile.EXECUTE_PERMISSION; permission++) {
						file.setPermission(access, permission, entry.hasPermission(access, permission));
					}
				}
				return file;
			}

			@Override
			public String readNextEntry(BufferedReader reader) throws IOException {
				return parser.readNextEntry(reader);
			}
		};
	}
}
