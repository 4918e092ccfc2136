/*
 * Writes CameraQueueItem objects into the ObjectBox store through a native cursor. Property ids
 * are copied once from CameraQueueItem_. put gathers the three strings and most numeric fields in
 * a first call. It then sends the transfer status and creation date in a second call that
 * completes the record and returns its id, which is stored back on the entity.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
* Database access for the CameraQueueItem class.
*
*/
public final class CameraQueueItemCursor extends Cursor<CameraQueueItem> {
	private final static CameraQueueItem_.CameraQueueItemIdGetter ID_GETTER = CameraQueueItem_.__ID_GETTER;
	private final static int __ID_fullpath = CameraQueueItem_.fullpath.id;
	private final static int __ID_mediaType = CameraQueueItem_.mediaType.id;
	private final static int __ID_queueType = CameraQueueItem_.queueType.id;
	private final static int __ID_created = CameraQueueItem_.created.id;
	private final static int __ID_size = CameraQueueItem_.size.id;
	private final static int __ID_progress = CameraQueueItem_.progress.id;
	private final static int __ID_transferStatus = CameraQueueItem_.transferStatus.id;
	private final static int __ID_errorMessage = CameraQueueItem_.errorMessage.id;
	private final static int __ID_session = CameraQueueItem_.session.id;

	static final class Factory implements CursorFactory<CameraQueueItem> {
		@Override
		public Cursor<CameraQueueItem> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
			return new CameraQueueItemCursor(tx, cursorHandle, boxStore);
		}
	}

	public CameraQueueItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, CameraQueueItem_.__INSTANCE, boxStore);
	}

	@Override
	public long getId(CameraQueueItem entity) {
		return ID_GETTER.getId(entity);
	}

	@Override
	public long put(CameraQueueItem entity) {
		String fullpath = entity.getFullpath();
		// Null strings map to property id 0, so those slots are skipped; the creation date below
		// follows the same rule.
		int __id2 = fullpath != null ? __ID_fullpath : 0;
		String errorMessage = entity.getErrorMessage();
		int __id8 = errorMessage != null ? __ID_errorMessage : 0;
		String session = entity.getSession();
		int __id9 = session != null ? __ID_session : 0;

		// Opens the record with PUT_FLAG_FIRST and id 0. Media type, queue type, size and progress
		// travel here with their property ids, and pairs of zeros fill the unused slots.
		collect313311(cursor, 0, PUT_FLAG_FIRST,
				__id2, fullpath, __id8, errorMessage, __id9, session, 0, null,
				__ID_mediaType, entity.getMediaType(), __ID_queueType, entity.getQueueType(),
				__ID_size, entity.getSize(), 0, 0, 0, 0, 0, 0,
				__ID_progress, entity.getProgress(), 0, 0);
		Date created = entity.getCreated();
		int __id3 = created != null ? __ID_created : 0;

		// The closing call uses PUT_FLAG_COMPLETE and the real entity id to finish the record.
		// created goes as epoch milliseconds, or as 0 with property id 0 when it is null.
		long __id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
				__ID_transferStatus, entity.getTransferStatus(), __id3, __id3 != 0 ? created.getTime() : 0,
				0, 0, 0, 0);
		entity.setId(__id);
		return __id;
	}
}
