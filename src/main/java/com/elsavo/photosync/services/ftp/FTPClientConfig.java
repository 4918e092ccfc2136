package com.elsavo.photosync.services.ftp;

/**
 * Listing settings for one server, keyed by the system type that the server answers to SYST (for
 * example "UNIX Type: L8"). The parsing itself is commons-net's.
 */
public class FTPClientConfig extends org.apache.commons.net.ftp.FTPClientConfig {
	public FTPClientConfig(String systemType) {
		super(systemType);
	}
}
