/*
 * Writes Autotransfer objects into the ObjectBox store through a native cursor. Static fields copy
 * each property's numeric id once from the Autotransfer_ metadata. put reads the entity's getters
 * and turns a null string or date into property id 0. It then streams the values in three chained
 * collect calls: the first is flagged as the start, and the last is flagged as the end and returns
 * the stored id.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
* Database access for the Autotransfer class.
*
*/
public final class AutotransferCursor extends Cursor<Autotransfer> {
	/**
	 * Property ids are read once, at class load, from the Autotransfer_ metadata. For example,
	 * title is declared there with id 3, so __ID_title is 3.
	 */
	private final static Autotransfer_.AutotransferIdGetter ID_GETTER = Autotransfer_.__ID_GETTER;
	private final static int __ID_sequence = Autotransfer_.sequence.id;
	private final static int __ID_title = Autotransfer_.title.id;
	private final static int __ID_transfertype = Autotransfer_.transfertype.id;
	private final static int __ID_waitForWifi = Autotransfer_.waitForWifi.id;
	private final static int __ID_ssid = Autotransfer_.ssid.id;
	private final static int __ID_startDate = Autotransfer_.startDate.id;
	private final static int __ID_target = Autotransfer_.target.id;
	private final static int __ID_targetConfiguration = Autotransfer_.targetConfiguration.id;
	private final static int __ID_targetName = Autotransfer_.targetName.id;
	private final static int __ID_targetSystem = Autotransfer_.targetSystem.id;
	private final static int __ID_targetBaseUrl = Autotransfer_.targetBaseUrl.id;
	private final static int __ID_defaultAlbum = Autotransfer_.defaultAlbum.id;
	private final static int __ID_customPrefs = Autotransfer_.customPrefs.id;
	private final static int __ID_connection = Autotransfer_.connection.id;
	private final static int __ID_usesVPN = Autotransfer_.usesVPN.id;
	
	/**
	 * Gives the store a new AutotransferCursor for each native cursor handle; Autotransfer_
	 * exposes an instance of this class as its cursor factory.
	 */
	static final class Factory implements CursorFactory<Autotransfer> {
		@Override
		public Cursor<Autotransfer> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
			return new AutotransferCursor(tx, cursorHandle, boxStore);
		}
	}
	
	public AutotransferCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, Autotransfer_.__INSTANCE, boxStore);
	}
	
	/**
	 * Reads the entity's id through the id getter shared with Autotransfer_.
	 */
	@Override
	public long getId(Autotransfer entity) {
		return ID_GETTER.getId(entity);
	}
	
	@Override
	public long put(Autotransfer entity) {
		String title = entity.getTitle();
		// A null title gets property id 0, which leaves that slot unwritten instead of storing a
		// value. Every string and the date below follow the same rule.
		int __id3 = title != null ? __ID_title : 0;
		String ssid = entity.getSsid();
		int __id6 = ssid != null ? __ID_ssid : 0;
		String target = entity.getTarget();
		int __id7 = target != null ? __ID_target : 0;
		String targetConfiguration = entity.getTargetConfiguration();
		int __id8 = targetConfiguration != null ? __ID_targetConfiguration : 0;
		String targetName = entity.getTargetName();
		int __id10 = targetName != null ? __ID_targetName : 0;
		String targetSystem = entity.getTargetSystem();
		int __id11 = targetSystem != null ? __ID_targetSystem : 0;
		String targetBaseUrl = entity.getTargetBaseUrl();
		int __id12 = targetBaseUrl != null ? __ID_targetBaseUrl : 0;
		String defaultAlbum = entity.getDefaultAlbum();
		int __id13 = defaultAlbum != null ? __ID_defaultAlbum : 0;
		String customPrefs = entity.getCustomPrefs();
		int __id14 = customPrefs != null ? __ID_customPrefs : 0;

		Date startDate = entity.getStartDate();
		int __id7a = startDate != null ? __ID_startDate : 0;

		// First of three chained calls. PUT_FLAG_FIRST starts the record, and the id argument
		// stays 0 until the final call supplies the entity's id. The nine strings are spread four,
		// four, then one.
		collect400000(cursor, 0, PUT_FLAG_FIRST,
					__id3, title, __id6, ssid, __id7, target, __id8, targetConfiguration);
		collect400000(cursor, 0, 0,
					__id10, targetName, __id11, targetSystem, __id12, targetBaseUrl, __id13, defaultAlbum);
		// The last call carries the remaining string, the start date as epoch milliseconds (0 when
		// absent), the numeric fields, and the two booleans as 1 or 0. Unused slots are passed as
		// id 0, and PUT_FLAG_COMPLETE ends the record and returns its id.
		long __id = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
				__id14, customPrefs, 0, null, 0, null, 0, null,
				__id7a, __id7a != 0 ? startDate.getTime() : 0, __ID_sequence, entity.getSequence(),
				__ID_transfertype, entity.getTransfertype(), __ID_connection, entity.getConnection(),
				__ID_waitForWifi, (entity.getWaitForWifi() ? 1 : 0), __ID_usesVPN, entity.getUsesVPN() ? 1 : 0,
				0, 0, 0, 0);
		// Writing the returned id back keeps the entity in step with the record the store holds
		// for it.
		entity.setId(__id);
		return __id;
	}
}
