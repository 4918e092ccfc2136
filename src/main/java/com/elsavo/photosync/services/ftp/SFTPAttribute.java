/*
 * Carries one SFTP directory entry's attributes (size, owner ids, permission bits, access and
 * modification times, name) across Android components as a Parcelable. writeToParcel and CREATOR
 * must agree on field order, because a Parcel stores only values in sequence and no names. The
 * permission bits also encode the file type, which isDirectory and isSymbolicLink pull out with
 * the type mask.
 */
package com.elsavo.photosync.services.ftp;

import android.os.Parcel;
import android.os.Parcelable;

public class SFTPAttribute implements Parcelable {
	
	/**
	 * Octal literals (leading zero) for the file-type part of permissions; IFMT masks the whole
	 * type field, and each other constant is compared against that masked value.
	 */
	public static long LIBSSH2_SFTP_S_IFDIR  = 0040000;
	public static long LIBSSH2_SFTP_S_IFREG  = 0100000;
	public static long LIBSSH2_SFTP_S_IFIFO  = 0010000;
	public static long LIBSSH2_SFTP_S_IFCHR  = 0020000;
	public static long LIBSSH2_SFTP_S_IFBLK  = 0060000;
	public static long LIBSSH2_SFTP_S_IFMT   = 0170000;
	public static long LIBSSH2_SFTP_S_IFLNK  = 0120000;
	public static long LIBSSH2_SFTP_S_IFSOCK = 0140000;	

	public long flags;
	public long filesize;
	public long uid;
	public long gid;
	public long permissions;
	public long atime;
	public long mtime;
	public String filename;
		
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// this.flags is needed because the parameter named flags shadows the field; the order
		// written here is the order createFromParcel reads back.
		dest.writeLong(this.flags);
		dest.writeLong(filesize);
		dest.writeLong(uid);
		dest.writeLong(gid);
		dest.writeLong(permissions);
		dest.writeLong(atime);
		dest.writeLong(mtime);
		dest.writeString(filename);
	}

	public static final Parcelable.Creator<SFTPAttribute> CREATOR = new Parcelable.Creator<SFTPAttribute>() {
		@Override
		public SFTPAttribute createFromParcel(Parcel in) {
			SFTPAttribute attr = new SFTPAttribute();
			attr.flags = in.readLong();
			attr.filesize = in.readLong();
			attr.uid = in.readLong();
			attr.gid = in.readLong();
			attr.permissions = in.readLong();
			attr.atime = in.readLong();
			attr.mtime = in.readLong();
			attr.filename = in.readString();
			return attr;
		}

		@Override
		public SFTPAttribute[] newArray(int size) {
			return new SFTPAttribute[size];
		}
	};

	/**
	 * Example: permissions 0100644 & 0170000 gives 0100000, which is not equal to 0040000, so a
	 * regular file reports false.
	 */
	public boolean isDirectory() {
		// Compares the whole type field against the directory type.
		return ((this.permissions & LIBSSH2_SFTP_S_IFMT) == LIBSSH2_SFTP_S_IFDIR);
	}
		
	public boolean isSymbolicLink() {
		// the link type shares bits with the regular file type, so compare the whole type field
		return ((this.permissions & LIBSSH2_SFTP_S_IFMT) == LIBSSH2_SFTP_S_IFLNK);
	}
	
}
