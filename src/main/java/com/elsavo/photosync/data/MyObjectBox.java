/*
 * Describes the database schema of 18 entity types to the ObjectBox library and hands it back as a
 * ready-to-configure store builder. builder() first calls getModel(), which runs one buildEntity
 * method per entity against a shared ModelBuilder and serializes the result to bytes; builder()
 * then registers the matching entity info object for each of the same 18 entities, in the same
 * order. Each entity and property carries a short numeric id paired with a long uid, and the last
 * entity, index and property ids record the highest ones in use so new additions can take fresh
 * ids. Property type codes and flags are ObjectBox constants, for example 6 for long, 9 for
 * String, 10 for Date, and flag 1 for the id property.
 */
package com.elsavo.photosync.data;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
    /**
     * Builds the model bytes, then attaches one entity info object per entity; the caller finishes
     * configuration (directory, context and so on) and builds the store from the returned builder.
     */
    public static BoxStoreBuilder builder() {
        // getModel() must run first because the builder is constructed around the serialized
        // model; the entity registrations below only add runtime binding info for entities already
        // described there.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // The 18 registrations here name the same entities that getModel() builds, so adding an
        // entity means touching both lists and adding a buildEntity method.
        builder.entity(Autotransfer_.__INSTANCE);
        builder.entity(AutotransferLog_.__INSTANCE);
        builder.entity(AutotransferQueue_.__INSTANCE);
        builder.entity(CameraQueueItem_.__INSTANCE);
        builder.entity(CameraRecording_.__INSTANCE);
        builder.entity(CustomFilename_.__INSTANCE);
        builder.entity(CustomSubfolder_.__INSTANCE);
        builder.entity(Keypair_.__INSTANCE);
        builder.entity(Location_.__INSTANCE);
        builder.entity(ManualDevice_.__INSTANCE);
        builder.entity(PhotoSyncService_.__INSTANCE);
        builder.entity(Received_.__INSTANCE);
        builder.entity(RemoteCache_.__INSTANCE);
        builder.entity(Schedule_.__INSTANCE);
        builder.entity(Sent_.__INSTANCE);
        builder.entity(ServiceConfiguration_.__INSTANCE);
        builder.entity(Shortcut_.__INSTANCE);
        builder.entity(Transfer_.__INSTANCE);
        return builder;
    }

    /**
     * Every buildEntity helper writes into the one ModelBuilder passed to it, so they share that
     * builder's state and run one after another before build() seals it into bytes.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Entity id 22 with this uid is the AutotransferLog entity, the highest entity id declared
        // below; entity ids 3, 10, 16 and 17 do not appear, and a new entity would need an id
        // above 22.
        modelBuilder.lastEntityId(22, 7807280676169526938L);
        // Index id 11 is the index on PhotoSyncService.customsequence, the highest of the index
        // ids used (1, 3, 4, 8, 9, 10, 11).
        modelBuilder.lastIndexId(11, 8216711191642515663L);
        // Zero means no standalone relations; the links below are to-one relation properties,
        // which are counted as properties with indexes rather than as relations.
        modelBuilder.lastRelationId(0, 0L);
        buildEntityAutotransfer(modelBuilder);
        buildEntityAutotransferLog(modelBuilder);
        buildEntityAutotransferQueue(modelBuilder);
        buildEntityCameraQueueItem(modelBuilder);
        buildEntityCameraRecording(modelBuilder);
        buildEntityCustomFilename(modelBuilder);
        buildEntityCustomSubfolder(modelBuilder);
        buildEntityKeypair(modelBuilder);
        buildEntityLocation(modelBuilder);
        buildEntityManualDevice(modelBuilder);
        buildEntityPhotoSyncService(modelBuilder);
        buildEntityReceived(modelBuilder);
        buildEntityRemoteCache(modelBuilder);
        buildEntitySchedule(modelBuilder);
        buildEntitySent(modelBuilder);
        buildEntityServiceConfiguration(modelBuilder);
        buildEntityShortcut(modelBuilder);
        buildEntityTransfer(modelBuilder);
        // Returns the serialized model that builder() passes to the BoxStoreBuilder constructor.
        return modelBuilder.build();
    }

    /**
     * Each helper follows the same pattern: open the entity by name, set its id, uid and last
     * property id, declare each property with a name, type code, id and uid, then call
     * entityDone() to close it before the next entity opens.
     */
    private static void buildEntityAutotransfer(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Autotransfer");
        // lastPropertyId(16, ...) repeats the id and uid of usesVPN, the highest property id here,
        // so a new property would take id 17.
        entityBuilder.id(7, 3095361945466288698L).lastPropertyId(16, 1007207932896518597L);
        // Type 6 is a 64-bit long and flag 1 marks it as the entity id; every entity in this
        // schema declares its id this way as property 1.
        entityBuilder.property("id", 6).id(1, 5630147990735914314L).flags(1);
        entityBuilder.property("sequence", 5).id(2, 4363589423491066261L);
        entityBuilder.property("title", 9).id(3, 2121280802715042703L);
        entityBuilder.property("transfertype", 5).id(4, 1949252774987457128L);
        // Type 1 is boolean; waitForWifi and usesVPN are stored as plain booleans.
        entityBuilder.property("waitForWifi", 1).id(5, 2255329884406975339L);
        entityBuilder.property("ssid", 9).id(6, 3455368834209821137L);
        // Type 10 stores a Date, held by ObjectBox as milliseconds.
        entityBuilder.property("startDate", 10).id(7, 8110834209354655007L);
        entityBuilder.property("target", 9).id(8, 4742988633239549632L);
        entityBuilder.property("targetConfiguration", 9).id(9, 5554870713886324721L);
        entityBuilder.property("targetName", 9).id(10, 654683373785440557L);
        entityBuilder.property("targetSystem", 9).id(11, 3420252824084318050L);
        entityBuilder.property("targetBaseUrl", 9).id(12, 4474983109175318412L);
        entityBuilder.property("defaultAlbum", 9).id(13, 7725266618884515028L);
        entityBuilder.property("customPrefs", 9).id(14, 9156767673432725454L);
        entityBuilder.property("connection", 5).id(15, 449956678555125306L);
        entityBuilder.property("usesVPN", 1).id(16, 1007207932896518597L);
        entityBuilder.entityDone();
    }

    private static void buildEntityAutotransferLog(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AutotransferLog");
        // Entity id 22 is the largest entity id in the schema and matches the lastEntityId set in
        // getModel().
        entityBuilder.id(22, 7807280676169526938L).lastPropertyId(4, 8283691492898906733L);
        entityBuilder.property("id", 6).id(1, 3575357441854454730L).flags(1);
        entityBuilder.property("tstamp", 10).id(2, 4112872727816031660L);
        // Type 5 is a 32-bit int, used here for the log type code.
        entityBuilder.property("logtype", 5).id(3, 9137477035513412224L);
        entityBuilder.property("message", 9).id(4, 8283691492898906733L);
        entityBuilder.entityDone();
    }

    private static void buildEntityAutotransferQueue(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AutotransferQueue");
        entityBuilder.id(8, 6812168527898272354L).lastPropertyId(5, 3094282649182350638L);
        entityBuilder.property("id", 6).id(1, 5180020094716695330L).flags(1);
        entityBuilder.property("sequence", 5).id(2, 7374073554403489509L);
        entityBuilder.property("filename", 9).id(3, 4829164215168121293L);
        entityBuilder.property("mediastoreId", 6).id(4, 2814712595014588172L);
        // autotransferId is a plain long with no target entity, so the database keeps no link to
        // Autotransfer and enforces none; the code that uses it must keep the value consistent.
        entityBuilder.property("autotransferId", 6).id(5, 3094282649182350638L);
        entityBuilder.entityDone();
    }

    private static void buildEntityCameraQueueItem(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CameraQueueItem");
        // Property ids here run 1, 2, 8, 7, 6, 10, 11, 12, 13, 9 in declaration order and skip 3
        // to 5; order of declaration does not need to follow ids, but lastPropertyId must stay at
        // the highest id, 13, and a new property would take 14.
        entityBuilder.id(18, 379047911785338450L).lastPropertyId(13, 882335255031556373L);
        entityBuilder.property("id", 6).id(1, 2385776505272461496L).flags(1);
        entityBuilder.property("fullpath", 9).id(2, 4810491653218909892L);
        entityBuilder.property("mediaType", 6).id(8, 6038663055569533181L);
        entityBuilder.property("queueType", 6).id(7, 4751532150004259716L);
        entityBuilder.property("created", 10).id(6, 6717064975586917651L);
        entityBuilder.property("size", 6).id(10, 2165136912741313854L);
        // Type 7 is a 32-bit float, used for the progress value.
        entityBuilder.property("progress", 7).id(11, 6609774639400830188L);
        // transferStatus is stored as a long status code rather than an enum type.
        entityBuilder.property("transferStatus", 6).id(12, 7609436481303695024L);
        entityBuilder.property("errorMessage", 9).id(13, 882335255031556373L);
        entityBuilder.property("session", 9).id(9, 6875858681883948539L);
        entityBuilder.entityDone();
    }

    private static void buildEntityCameraRecording(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CameraRecording");
        // Last property id 4 equals the count of properties here because the ids 1 to 4 are
        // contiguous.
        entityBuilder.id(19, 6896455782627579693L).lastPropertyId(4, 5584462271766890079L);
        entityBuilder.property("id", 6).id(1, 3735159769168595855L).flags(1);
        entityBuilder.property("fullpath", 9).id(2, 3849435606092220275L);
        entityBuilder.property("mediaType", 6).id(3, 8906334455324780865L);
        entityBuilder.property("created", 10).id(4, 5584462271766890079L);
        entityBuilder.entityDone();
    }

    private static void buildEntityCustomFilename(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CustomFilename");
        entityBuilder.id(5, 2828852942696025866L).lastPropertyId(3, 1877237679141868635L);
        entityBuilder.property("id", 6).id(1, 6835457594730923708L).flags(1);
        entityBuilder.property("name", 9).id(2, 727779360065220842L);
        entityBuilder.property("value", 9).id(3, 1877237679141868635L);
        entityBuilder.entityDone();
    }

    private static void buildEntityCustomSubfolder(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CustomSubfolder");
        entityBuilder.id(6, 1422300315748584183L).lastPropertyId(3, 2779594342060315117L);
        entityBuilder.property("id", 6).id(1, 4596012998803893114L).flags(1);
        entityBuilder.property("name", 9).id(2, 4150150057408033537L);
        entityBuilder.property("value", 9).id(3, 2779594342060315117L);
        entityBuilder.entityDone();
    }

    private static void buildEntityKeypair(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Keypair");
        // Keys and title are stored as strings (type 9); keySize is an int.
        entityBuilder.id(20, 3697807629801029606L).lastPropertyId(6, 2726536379865518257L);
        entityBuilder.property("id", 6).id(1, 3247740965466353291L).flags(1);
        entityBuilder.property("title", 9).id(2, 821660427978595050L);
        entityBuilder.property("algorithm", 9).id(3, 5073211428792813179L);
        entityBuilder.property("keySize", 5).id(4, 6641692851524761847L);
        entityBuilder.property("privateKey", 9).id(5, 3078701754051178200L);
        entityBuilder.property("publicKey", 9).id(6, 2726536379865518257L);
        entityBuilder.entityDone();
    }

    private static void buildEntityLocation(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Location");
        // autotransferId, id 6, is again a plain long rather than a relation property.
        entityBuilder.id(9, 1976219964696932288L).lastPropertyId(6, 251083425250354422L);
        entityBuilder.property("id", 6).id(1, 6480162782481734877L).flags(1);
        // Type 8 is a 64-bit double, used for latitude, longitude and resolution.
        entityBuilder.property("latitude", 8).id(2, 9076029211973814418L);
        entityBuilder.property("longitude", 8).id(3, 6171277462308016047L);
        entityBuilder.property("resolution", 8).id(4, 7893736487242216312L);
        entityBuilder.property("title", 9).id(5, 6813687568775757296L);
        entityBuilder.property("autotransferId", 6).id(6, 251083425250354422L);
        entityBuilder.entityDone();
    }

    private static void buildEntityManualDevice(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ManualDevice");
        // Entity id 11 has properties 1 to 6 with no gaps, so lastPropertyId is 6.
        entityBuilder.id(11, 96507324076008200L).lastPropertyId(6, 5520710544721805559L);
        entityBuilder.property("id", 6).id(1, 3323269572831876003L).flags(1);
        entityBuilder.property("devicename", 9).id(2, 3605967527243808931L);
        entityBuilder.property("system", 9).id(3, 709952283246415263L);
        entityBuilder.property("devicetype", 9).id(4, 6980690062545692965L);
        entityBuilder.property("address", 9).id(5, 6137548256070913035L);
        entityBuilder.property("port", 5).id(6, 5520710544721805559L);
        entityBuilder.entityDone();
    }

    private static void buildEntityPhotoSyncService(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PhotoSyncService");
        // PhotoSyncService has entity id 1 and is the target of the to-one relations declared in
        // ServiceConfiguration and Transfer.
        entityBuilder.id(1, 5152820930043140302L).lastPropertyId(28, 7861430534927949416L);
        entityBuilder.property("id", 6).id(1, 3493636553547572626L).flags(1);
        entityBuilder.property("isWebService", 1).id(2, 3669474335622450324L);
        entityBuilder.property("isEnabled", 1).id(3, 2014789961826922462L);
        entityBuilder.property("canSend", 1).id(4, 2663999990758958712L);
        entityBuilder.property("canReceive", 1).id(5, 328932435971806014L);
        entityBuilder.property("supportsRAW", 1).id(6, 3086983606691333420L);
        entityBuilder.property("supportsVideo", 1).id(7, 8300659260620772530L);
        entityBuilder.property("title", 9).id(8, 4293878912695284241L);
        entityBuilder.property("icon", 9).id(9, 4920298758948146509L);
        entityBuilder.property("settingsFragement", 9).id(10, 6259329511637932077L);
        entityBuilder.property("deviceScannerFragement", 9).id(11, 1622751703050442375L);
        entityBuilder.property("sendProvider", 9).id(12, 8823368996412978027L);
        entityBuilder.property("configurationDetailsFragment", 9).id(13, 1183396135024698223L);
        entityBuilder.property("remoteFolderBrowserFragment", 9).id(14, 1907193531089898547L);
        entityBuilder.property("captionChangeFragement", 9).id(15, 6909421983511510378L);
        entityBuilder.property("transferSizeLarge", 5).id(16, 3072320204508515533L);
        entityBuilder.property("transferSizeMedium", 5).id(17, 8063024364401407370L);
        entityBuilder.property("transferSizeSmall", 5).id(18, 3840081928078236702L);
        entityBuilder.property("cellularTransferSizeLarge", 5).id(19, 4323273686431811295L);
        entityBuilder.property("cellularTransferSizeMedium", 5).id(20, 5513494229204117797L);
        entityBuilder.property("cellularTransferSizeSmall", 5).id(21, 1067350785504457131L);
        entityBuilder.property("supportsMultipleConfigurations", 1).id(22, 4284813036034403607L);
        // Flag 8 requests an index on sequence; index id 10 must be unique across the schema and
        // is paired with its own uid.
        entityBuilder.property("sequence", 5).id(23, 7441981712294608323L).flags(8).indexId(10, 2459841458595517535L);
        // customsequence has property id 27 but is declared between ids 23 and 24; its index id 11
        // is the one recorded by lastIndexId in getModel().
        entityBuilder.property("customsequence", 5).id(27, 4637101798197975955L).flags(8).indexId(11, 8216711191642515663L);
        entityBuilder.property("isFolderBased", 1).id(24, 7935985310046257800L);
        entityBuilder.property("remotePathLoader", 9).id(25, 4180636571949538528L);
        entityBuilder.property("transferClient", 9).id(26, 1232750020237451058L);
        // invalidCharacters takes id 28, which matches lastPropertyId on this entity.
        entityBuilder.property("invalidCharacters", 9).id(28, 7861430534927949416L);
        entityBuilder.entityDone();
    }

    private static void buildEntityReceived(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Received");
        entityBuilder.id(13, 7681323249670792293L).lastPropertyId(5, 8815188146900068105L);
        entityBuilder.property("id", 6).id(1, 2111345222662633864L).flags(1);
        entityBuilder.property("fullpath", 9).id(2, 4316078391948046058L);
        entityBuilder.property("serviceInfo", 9).id(3, 641583971518559867L);
        entityBuilder.property("filesize", 6).id(4, 5836851803755143758L);
        entityBuilder.property("transferred", 10).id(5, 8815188146900068105L);
        entityBuilder.entityDone();
    }

    private static void buildEntityRemoteCache(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("RemoteCache");
        entityBuilder.id(12, 5545855313073130515L).lastPropertyId(4, 3360982142380557209L);
        entityBuilder.property("id", 6).id(1, 1138021872632108496L).flags(1);
        entityBuilder.property("filename", 9).id(2, 4710277410043739665L);
        entityBuilder.property("filesize", 6).id(3, 2877905445362459916L);
        entityBuilder.property("added", 10).id(4, 3360982142380557209L);
        entityBuilder.entityDone();
    }

    private static void buildEntitySchedule(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Schedule");
        // Schedule's endTimeHour and endTimeMinute take ids 19 and 20 while declared fourth and
        // fifth, and id 20 is the last property id.
        entityBuilder.id(21, 8157564893836097254L).lastPropertyId(20, 7535773318430955849L);
        entityBuilder.property("id", 6).id(1, 3843248822196161451L).flags(1);
        entityBuilder.property("startDate", 10).id(2, 3121398575702542557L);
        entityBuilder.property("startTimeHour", 5).id(3, 765585383810521600L);
        entityBuilder.property("startTimeMinute", 5).id(4, 1323995655151211457L);
        // Flag 2 marks a non-primitive (boxed) field, so this value can be null; the same flag
        // appears on the paused settings below.
        entityBuilder.property("endTimeHour", 5).id(19, 5939248417401758866L).flags(2);
        entityBuilder.property("endTimeMinute", 5).id(20, 7535773318430955849L).flags(2);
        entityBuilder.property("periodValue", 5).id(5, 9094275106482282946L);
        entityBuilder.property("periodUnit", 5).id(6, 7333241947455073841L);
        entityBuilder.property("monthlyMonth", 5).id(7, 3592109808686169945L);
        entityBuilder.property("dayOfMonthValue", 5).id(8, 5605189830287591638L);
        // Type 2 is a single byte; daysOfWeekValue fits its weekday data into that byte.
        entityBuilder.property("daysOfWeekValue", 2).id(9, 6314270230399935141L);
        entityBuilder.property("nthWeekdayOfMonth", 5).id(10, 290311115342508251L);
        entityBuilder.property("monthDayOfWeek", 5).id(11, 4354040155034004566L);
        entityBuilder.property("monthlyOption", 5).id(12, 3664585761101580841L);
        entityBuilder.property("paused", 1).id(14, 2601787690262040484L).flags(2);
        entityBuilder.property("pausedValue", 5).id(15, 8260604804024872949L).flags(2);
        entityBuilder.property("pausePeriod", 5).id(16, 5390854781902446608L).flags(2);
        entityBuilder.property("pausedUntilResumed", 1).id(17, 8154299868093740572L).flags(2);
        entityBuilder.property("pauseActivatedAt", 10).id(18, 8984105006261114163L);
        // autotransferId is declared last but holds property id 13, a plain long with no relation
        // target.
        entityBuilder.property("autotransferId", 6).id(13, 6743385371589524301L);
        entityBuilder.entityDone();
    }

    private static void buildEntitySent(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Sent");
        // Property id 6 does not appear among Sent's properties; the last property id is 9, held
        // by delete.
        entityBuilder.id(15, 1156512484229147460L).lastPropertyId(9, 4200005151770553251L);
        entityBuilder.property("id", 6).id(1, 8131366107620674508L).flags(1);
        // Flag 8 indexes mediastoreId with index id 9.
        entityBuilder.property("mediastoreId", 6).id(2, 1883821484199887651L).flags(8).indexId(9, 462131665334096351L);
        // Flag 2048 makes the index on fullpath hash-based, so the index stores a hash of each
        // string rather than its full value; index id 8 pairs with this uid.
        entityBuilder.property("fullpath", 9).id(3, 8988346526984271686L).flags(2048).indexId(8, 6437092184841404150L);
        entityBuilder.property("filesize", 6).id(4, 4512056501527661267L);
        entityBuilder.property("transferred", 10).id(5, 8826463152456883004L);
        entityBuilder.property("configurationId", 6).id(7, 8915277643906515476L);
        entityBuilder.property("modified", 10).id(8, 5239086865203604950L);
        entityBuilder.property("delete", 1).id(9, 4200005151770553251L);
        entityBuilder.entityDone();
    }

    private static void buildEntityServiceConfiguration(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ServiceConfiguration");
        // ServiceConfiguration has the most properties of any entity; lastPropertyId is 42, held
        // by isDisabled, while ids 30, 40 and 41 are absent.
        entityBuilder.id(2, 4397345153772409278L).lastPropertyId(42, 9218236683033607746L);
        // Entity flag 1 tells ObjectBox to create objects through the no-argument constructor.
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7708818184022144851L).flags(1);
        entityBuilder.property("transferSize", 5).id(2, 5941251768263382022L);
        entityBuilder.property("transferVideo", 1).id(3, 325217389626529777L);
        entityBuilder.property("loadThumbnails", 1).id(4, 3915548600936984902L);
        entityBuilder.property("transferSizeCellular", 5).id(5, 4855259078146551504L);
        entityBuilder.property("transferVideoCellular", 1).id(6, 6910037737182924170L);
        entityBuilder.property("loadThumbnailsCellular", 1).id(7, 8222839286115386536L);
        entityBuilder.property("resizeVideo", 1).id(8, 5670306791490873597L);
        entityBuilder.property("subDirCreate", 1).id(9, 5421313947635281538L);
        entityBuilder.property("subdirectories", 9).id(10, 7748163636413565570L);
        entityBuilder.property("customPrefs", 9).id(11, 9106775518100771842L);
        entityBuilder.property("selectFolder", 1).id(12, 715869027076842523L);
        entityBuilder.property("isConfigured", 1).id(13, 6262079701957906611L);
        entityBuilder.property("rotate", 1).id(14, 5705728484335106736L);
        entityBuilder.property("filenameType", 9).id(15, 6027813037550257662L);
        entityBuilder.property("viewMode", 5).id(16, 7980449259559466897L);
        entityBuilder.property("filter", 5).id(17, 454372728961455661L);
        entityBuilder.property("server", 9).id(18, 6770873872043657010L);
        entityBuilder.property("port", 5).id(19, 3576295750410307472L);
        entityBuilder.property("username", 9).id(20, 3271377990470271231L);
        entityBuilder.property("password", 9).id(21, 5121730003235326035L);
        entityBuilder.property("directory", 9).id(22, 1824701563296747343L);
        entityBuilder.property("usessl", 1).id(23, 3207387038174597782L);
        entityBuilder.property("sortFiles", 9).id(24, 2282518102962665731L);
        entityBuilder.property("targetFolder", 9).id(25, 8076905935125793750L);
        entityBuilder.property("pathHistory", 9).id(26, 3770346957846010377L);
        entityBuilder.property("remotePathHistory", 9).id(27, 6468266710562985353L);
        entityBuilder.property("remoteViewMode", 9).id(28, 6803809244548717244L);
        entityBuilder.property("connectionData", 9).id(29, 4197334163457123002L);
        // configurationIdentifier holds property id 39 but is declared before sequence at id 31.
        entityBuilder.property("configurationIdentifier", 9).id(39, 6698631855973708029L);
        entityBuilder.property("sequence", 5).id(31, 4934746811747215232L);
        entityBuilder.property("protocol", 9).id(32, 3178323653356621848L);
        entityBuilder.property("connectionMode", 5).id(33, 8138816100952759832L);
        entityBuilder.property("systemRoot", 9).id(34, 6441833291922997823L);
        entityBuilder.property("keyFile", 9).id(35, 1624422519485191538L);
        entityBuilder.property("mode", 9).id(36, 4454860705412268362L);
        entityBuilder.property("charset", 9).id(37, 7602504049960502077L);
        entityBuilder.property("isDisabled", 1).id(42, 9218236683033607746L);
        // Type 11 is a to-one relation to PhotoSyncService whose field is named service and whose
        // target id is stored in serviceId; flags 1544 are 8 + 512 + 1024, meaning indexed, with
        // zero ids left out of the index, and virtual, which is why the stored id needs no field
        // of its own in the class; it uses index id 1.
        entityBuilder.property("serviceId", "PhotoSyncService", "service", 11).id(38, 4139411421249361519L).flags(1544).indexId(1, 7061855622462830528L);
        entityBuilder.entityDone();
    }

    private static void buildEntityShortcut(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Shortcut");
        // Shortcut's order property takes id 5, the last property id, though it is declared third.
        entityBuilder.id(4, 8381116807201993906L).lastPropertyId(5, 1501310527173919399L);
        entityBuilder.property("id", 6).id(1, 3671946971530624223L).flags(1);
        entityBuilder.property("type", 6).id(2, 4170834404374063936L);
        entityBuilder.property("order", 6).id(5, 1501310527173919399L);
        // serviceIdentifier and serviceConfigurationIdentifier are plain longs rather than
        // relation properties.
        entityBuilder.property("serviceIdentifier", 6).id(3, 8293294887591228098L);
        entityBuilder.property("serviceConfigurationIdentifier", 6).id(4, 8788523901585890627L);
        entityBuilder.entityDone();
    }

    private static void buildEntityTransfer(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Transfer");
        // Transfer ends at property id 9, the second of its two relations.
        entityBuilder.id(14, 3280469781725469371L).lastPropertyId(9, 8450912375650996290L);
        // Like ServiceConfiguration, Transfer objects are created through the no-argument
        // constructor.
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2147106772701308539L).flags(1);
        entityBuilder.property("pathfrom", 9).id(2, 2890039067131685477L);
        entityBuilder.property("pathto", 9).id(3, 7877080162124786854L);
        entityBuilder.property("tstamp", 10).id(4, 1326096144903556681L);
        entityBuilder.property("filesize", 6).id(5, 4243109464012582816L);
        // success is a boolean and msg, just below, holds the message text as a string.
        entityBuilder.property("success", 1).id(6, 1781429991193521253L);
        entityBuilder.property("msg", 9).id(7, 8032390929902287079L);
        // serviceFrom links a transfer to its source PhotoSyncService with the same 1544 flags as
        // ServiceConfiguration.service, using index id 3.
        entityBuilder.property("serviceFromId", "PhotoSyncService", "serviceFrom", 11).id(8, 1595656534045738613L).flags(1544).indexId(3, 5043467111599437094L);
        // serviceTo links to the destination PhotoSyncService on index id 4; both relations may
        // point at the same service object.
        entityBuilder.property("serviceToId", "PhotoSyncService", "serviceTo", 11).id(9, 8450912375650996290L).flags(1544).indexId(4, 7162536143531860290L);
        entityBuilder.entityDone();
    }
}
