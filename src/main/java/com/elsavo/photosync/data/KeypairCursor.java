/*
 * Writes Keypair objects to ObjectBox: title, algorithm, private key, public key and key size. put
 * splits the write over two native collect calls, and only the last call returns the id, which is
 * then stored on the object. Property ids come from Keypair_, and the Factory creates one cursor
 * per transaction.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for letting ObjectBox write and read objects from/to the database.
 */
public final class KeypairCursor extends Cursor<Keypair> {



    private static final Keypair_.KeypairIdGetter ID_GETTER = Keypair_.__ID_GETTER;

    private final static int __ID_title = Keypair_.title.id;
    private final static int __ID_algorithm = Keypair_.algorithm.id;
    private final static int __ID_privateKey = Keypair_.privateKey.id;
    private final static int __ID_publicKey = Keypair_.publicKey.id;
    private final static int __ID_keySize = Keypair_.keySize.id;

    public KeypairCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Keypair_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Keypair entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Keypair entity) {
        String title = entity.getTitle();
        // Each null string gets slot id 0 and is not written.
        int __id1 = title != null ? __ID_title : 0;
        String algorithm = entity.getAlgorithm();
        int __id2 = algorithm != null ? __ID_algorithm : 0;
        String privateKey = entity.getPrivateKey();
        int __id3 = privateKey != null ? __ID_privateKey : 0;
        String publicKey = entity.getPublicKey();
        int __id4 = publicKey != null ? __ID_publicKey : 0;

        // Written in two steps: the strings first, then the key size together with the id
        collect400000(cursor, 0, io.objectbox.Cursor.PUT_FLAG_FIRST,
                __id1, title, __id2, algorithm, __id3, privateKey, __id4, publicKey);
        // Four strings do not fit the three string slots of collect313311, so a four-string call
        // comes first with id 0 and no COMPLETE flag. This call finishes the put with COMPLETE and
        // the real id. keySize rides in the first long slot. The other three slots have id 0.
        long __assignedId = collect004000(cursor, entity.getId(), io.objectbox.Cursor.PUT_FLAG_COMPLETE,
                __ID_keySize, entity.getKeySize(), 0, 0, 0, 0, 0, 0);
        // Only the COMPLETE call yields the id, so it is set here after both calls.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<Keypair> {
        @Override
        public Cursor<Keypair> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new KeypairCursor(tx, cursor, boxStore);
        }
    }
}
