/*
 * Writes AutotransferLog entries into the ObjectBox store. The three value property ids are cached
 * from AutotransferLog_, and put sends message, timestamp and log type in one call that both
 * starts and finishes the record.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
* Database access for the AutotransferLog class.
*
*/
public final class AutotransferLogCursor extends Cursor<AutotransferLog> {
	private final static AutotransferLog_.AutotransferLogIdGetter ID_GETTER = AutotransferLog_.__ID_GETTER;
	private final static int __ID_tstamp = AutotransferLog_.tstamp.id;
	private final static int __ID_logtype = AutotransferLog_.logtype.id;
	private final static int __ID_message = AutotransferLog_.message.id;

	static final class Factory implements CursorFactory<AutotransferLog> {
		@Override
		public Cursor<AutotransferLog> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
			return new AutotransferLogCursor(tx, cursorHandle, boxStore);
		}
	}

	public AutotransferLogCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, AutotransferLog_.__INSTANCE, boxStore);
	}

	@Override
	public long getId(AutotransferLog entity) {
		return ID_GETTER.getId(entity);
	}

	@Override
	public long put(AutotransferLog entity) {
		String message = entity.getMessage();
		// A null message or timestamp gets property id 0, so nothing is stored for it.
		int __id4 = message != null ? __ID_message : 0;
		Date tstamp = entity.getTstamp();
		int __id2 = tstamp != null ? __ID_tstamp : 0;

		// One call is enough, so both flags are set. The timestamp goes as epoch milliseconds, and
		// the returned id is copied back onto the entity.
		long __id = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST|PUT_FLAG_COMPLETE,
				__id4, message, 0, null, 0, null, 0, null,
				__id2, __id2 != 0 ? tstamp.getTime() : 0, __ID_logtype, entity.getLogtype(),
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0);
		entity.setId(__id);
		return __id;
	}
}
