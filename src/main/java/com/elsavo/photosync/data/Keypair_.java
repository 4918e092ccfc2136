/*
 * Describes the Keypair entity to ObjectBox: id, title, algorithm, key size and two key strings,
 * under entity id 20. Cursors read the property ids from the static fields here, and the library
 * reads the same fields through the EntityInfo getters. KeypairCursor relies on these ids and on
 * the id getter.
 */
package com.elsavo.photosync.data;

import io.objectbox.EntityInfo;

public final class Keypair_ implements EntityInfo<Keypair> {

    /**
     * Declared before every Property, because each constructor below receives it during static
     * initialization.
     */
    public static final Keypair_ __INSTANCE = new Keypair_();

    /**
     * The id property: ordinal 0, property id 1, flagged `true`.
     */
    public static final io.objectbox.Property<Keypair> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<Keypair> title = new io.objectbox.Property<>(__INSTANCE, 1, 2, java.lang.String.class, "title");

    public static final io.objectbox.Property<Keypair> algorithm = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "algorithm");

    /**
     * An int property with ordinal 3 and id 4. KeypairCursor passes its value in a long slot of
     * the second collect call.
     */
    public static final io.objectbox.Property<Keypair> keySize = new io.objectbox.Property<>(__INSTANCE, 3, 4, int.class, "keySize");

    public static final io.objectbox.Property<Keypair> privateKey = new io.objectbox.Property<>(__INSTANCE, 4, 5, java.lang.String.class, "privateKey");

    public static final io.objectbox.Property<Keypair> publicKey = new io.objectbox.Property<>(__INSTANCE, 5, 6, java.lang.String.class, "publicKey");

    /**
     * The array index equals the ordinal, so keySize sits at 3, between algorithm and privateKey.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<Keypair>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            title,
            algorithm,
            keySize,
            privateKey,
            publicKey
    };

    public static final io.objectbox.Property<Keypair> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public io.objectbox.Property<Keypair>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Keypair> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }


    @Override
    public Class<Keypair> getEntityClass() {
        return __ENTITY_CLASS;
    }


    public static final String __DB_NAME = "Keypair";
    public static final String __ENTITY_NAME = "Keypair";
    public static final Class<Keypair> __ENTITY_CLASS = Keypair.class;
    /**
     * Entity id 20. Other entities here use 5, 6, 18 and 19.
     */
    public static final int __ENTITY_ID = 20;

    @Override
    public String getDbName() {
        return __DB_NAME;
    }


    @SuppressWarnings("unchecked")
    public static final io.objectbox.internal.CursorFactory<Keypair> __CURSOR_FACTORY = new KeypairCursor.Factory();

    /**
     * Used both by getIdGetter and by KeypairCursor.ID_GETTER.
     */
    static final KeypairIdGetter __ID_GETTER = new KeypairIdGetter();

    @Override
    public io.objectbox.internal.CursorFactory<Keypair> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public io.objectbox.internal.IdGetter<Keypair> getIdGetter() {
        return __ID_GETTER;
    }

    static final class KeypairIdGetter implements io.objectbox.internal.IdGetter<Keypair> {
        @Override
        public long getId(Keypair object) {
            return object.getId();
        }
    }


}
