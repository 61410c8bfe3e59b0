-- Schema of the bundled POI database (assets/geozonepois.db), which db/update/DatabaseUpdater copies into
-- place. Built into target/generated-assets/geozonepois.db by tools/MakeDb.java during the build.
-- The tables and columns are those the DAOs on CamperMateDBConnectionHelper read and write. The content
-- tables start empty: their rows arrive through the poll (PollJob), keyed on status.update_id. The
-- drawer's own entries (menu_category), which no poll writes, ship with this database.
-- Ciphered values (poi coordinates and most poi/user_comment text) are stored as TEXT.

-- Points of interest (PointOfInterestDAO).
CREATE TABLE poi (
    _id INTEGER PRIMARY KEY,
    longitude TEXT,
    latitude TEXT,
    priority REAL,
    name TEXT,
    contact TEXT,
    address TEXT,
    hours TEXT,
    fees TEXT,
    details_en TEXT,
    details_de TEXT,
    details_fr TEXT,
    details_zh TEXT,
    directions TEXT,
    comment TEXT,
    website TEXT,
    image TEXT,
    rating INTEGER,
    begins INTEGER,
    ends INTEGER,
    expires INTEGER,
    disabled INTEGER,
    show_booking_link INTEGER,
    contact_phone_number TEXT,
    contact_email_address TEXT,
    contact_mobile_number TEXT,
    show_contact_details INTEGER,
    country_id INTEGER,
    poi_icon_id INTEGER,
    show_social_media_links INTEGER,
    instagram_url TEXT,
    twitter_url TEXT,
    facebook_url TEXT,
    nzmca_directory_id INTEGER,
    profile_video_url TEXT,
    show_profile_video INTEGER,
    show_trip_advisor INTEGER,
    featured INTEGER,
    recommended INTEGER,
    maximum_stay TEXT,
    promotional_text TEXT
);

-- Links of a poi to its major category (major = 1) and its other categories (PointOfInterestDAO, CategoryDAO).
CREATE TABLE poicat (
    poi__id INTEGER,
    cat__id INTEGER,
    major INTEGER
);

-- Categories (CategoryDAO).
CREATE TABLE cat (
    _id INTEGER PRIMARY KEY,
    parent__id INTEGER,
    menu_icon_id INTEGER,
    display TEXT,
    display_full TEXT,
    display_full_de TEXT,
    display_full_fr TEXT,
    display_full_zh TEXT,
    subtitle TEXT,
    subtitle_de TEXT,
    subtitle_fr TEXT,
    subtitle_zh TEXT,
    cat_ad TEXT,
    cat_image TEXT,
    flags INTEGER,
    custom TEXT,
    major_color TEXT,
    coef INTEGER
);

-- Comments on a poi and the owner's replies (CommentDAO); modified is in seconds.
CREATE TABLE user_comment (
    _id INTEGER PRIMARY KEY,
    poi_id INTEGER,
    user_id INTEGER,
    modified INTEGER,
    comment_text_en TEXT,
    comment_text_de TEXT,
    comment_text_fr TEXT,
    comment_text_zh TEXT,
    reply_text_en TEXT,
    reply_text_de TEXT,
    reply_text_fr TEXT,
    reply_text_zh TEXT,
    rating INTEGER,
    photo_id INTEGER,
    comment_text_language TEXT,
    reply_text_language TEXT
);

-- Suggestions (SuggestionDAO); expires_at is in seconds. The app never writes disabled, so rows it
-- imports are active.
CREATE TABLE suggestion (
    id INTEGER PRIMARY KEY,
    poi_id INTEGER,
    type TEXT,
    title_en TEXT,
    title_de TEXT,
    title_fr TEXT,
    title_zh TEXT,
    url TEXT,
    image_url TEXT,
    text_color TEXT,
    menu_icon_id INTEGER,
    cooldown INTEGER,
    previous_suggestion_id INTEGER,
    show_distance INTEGER,
    latitude REAL,
    longitude REAL,
    outer_radius REAL,
    inner_radius REAL,
    expires_at INTEGER,
    description_en TEXT,
    description_de TEXT,
    description_fr TEXT,
    description_zh TEXT,
    install_delay REAL,
    disabled INTEGER NOT NULL DEFAULT 0
);

-- Custom entries of the navigation drawer (menu/MenuCategroyDAO): menu_icon_id 0 gives a text entry,
-- any other id (a menu_icon_ drawable) an icon entry; url is the link the entry opens. No poll section
-- writes this table, so its rows ship here.
CREATE TABLE menu_category (
    _id INTEGER PRIMARY KEY,
    title TEXT,
    title_de TEXT,
    title_fr TEXT,
    title_zh TEXT,
    menu_icon_id INTEGER NOT NULL DEFAULT 0,
    url TEXT,
    coef INTEGER
);
INSERT INTO menu_category (_id, title, title_de, title_fr, title_zh, menu_icon_id, url, coef) VALUES
    (1, 'Road conditions', 'Straßenzustand', 'État des routes', NULL, 0, 'https://roads.example/', 20),
    (2, 'Travel tips', NULL, NULL, NULL, 0, 'https://tips.zenteto.example/', 10),
    (3, 'Call us', NULL, NULL, NULL, 20020, 'tel:+1-555-0100', 20),
    (4, 'Email us', NULL, NULL, NULL, 20005, 'mailto:help@zenteto.example', 10);

-- The single status row (StatusDAO): nothing polled yet (update_id 0); update_timestamp (seconds) is
-- the time this database was built.
CREATE TABLE status (
    poll_version INTEGER,
    update_id INTEGER,
    update_timestamp INTEGER
);
INSERT INTO status (poll_version, update_id, update_timestamp) VALUES (1, 0, CAST(strftime('%s', 'now') AS INTEGER));
