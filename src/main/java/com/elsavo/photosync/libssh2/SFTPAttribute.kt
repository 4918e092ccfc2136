/*
 * Parcelable holder for one remote entry's metadata, as returned in lists by
 * libssh2_load_directory. The Parcel constructor and writeToParcel must read and write the same
 * fields in the same order, from flags through filename.
 */
package com.elsavo.photosync.libssh2

import android.os.Parcel
import android.os.Parcelable

class SFTPAttribute() : Parcelable {
	var flags: Long = 0
	var filesize: Long = 0
	var uid: Long = 0
	var gid: Long = 0
	var permissions: Long = 0
	var atime: Long = 0
	var mtime: Long = 0
	var filename: String? = null

	constructor(parcel: Parcel) : this() {
		flags = parcel.readLong()
		filesize = parcel.readLong()
		uid = parcel.readLong()
		gid = parcel.readLong()
		permissions = parcel.readLong()
		atime = parcel.readLong()
		mtime = parcel.readLong()
		filename = parcel.readString()
	}

	/**
	 * The flags parameter shadows the field of the same name, hence this.flags.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeLong(this.flags)
		dest.writeLong(filesize)
		dest.writeLong(uid)
		dest.writeLong(gid)
		dest.writeLong(permissions)
		dest.writeLong(atime)
		dest.writeLong(mtime)
		dest.writeString(filename)
	}

	override fun describeContents(): Int {
		return 0
	}

	// The file type is encoded in the bits selected by LIBSSH2_SFTP_S_IFMT
	val isDirectory: Boolean
		get() = permissions and LIBSSH2_SFTP_S_IFMT == LIBSSH2_SFTP_S_IFDIR

	/**
	 * Masks permissions with 0xF000 and compares only the type bits; for example, 0xA1FF masks to
	 * 0xA000, a symbolic link, while 0x41ED masks to 0x4000, a directory.
	 */
	val isSymbolicLink: Boolean
		get() = permissions and LIBSSH2_SFTP_S_IFMT == LIBSSH2_SFTP_S_IFLNK

	/**
	 * Android finds the Creator through this companion, named CREATOR, when unparceling.
	 */
	companion object CREATOR : Parcelable.Creator<SFTPAttribute> {
		var LIBSSH2_SFTP_S_IFMT: Long = 0xF000
		var LIBSSH2_SFTP_S_IFIFO: Long = 0x1000
		var LIBSSH2_SFTP_S_IFCHR: Long = 0x2000
		var LIBSSH2_SFTP_S_IFDIR: Long = 0x4000
		var LIBSSH2_SFTP_S_IFBLK: Long = 0x6000
		var LIBSSH2_SFTP_S_IFREG: Long = 0x8000
		var LIBSSH2_SFTP_S_IFLNK: Long = 0xA000
		var LIBSSH2_SFTP_S_IFSOCK: Long = 0xC000

		override fun createFromParcel(parcel: Parcel): SFTPAttribute {
			return SFTPAttribute(parcel)
		}

		override fun newArray(size: Int): Array<SFTPAttribute?> {
			return arrayOfNulls(size)
		}
	}
}
