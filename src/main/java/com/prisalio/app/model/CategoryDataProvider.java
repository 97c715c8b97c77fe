/*
 * Builds the built-in catalogue in code. getCategoryById maps a fixed id string to a new
 * CategoryItem holding four AppItems, made by the category and app helpers. Each call creates new
 * objects and a new resizable list, so a caller may change its result without affecting later
 * calls.
 */
package com.prisalio.app.model;

import android.content.Context;

import com.prisalio.app.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app catalogue shipped with the app: one category for each id MainActivity sends
 * (streaming, social, browsers, sports, music, games).
 */
public class CategoryDataProvider {

    /** Returns the category for the id, or null for an unknown id. */
    public static CategoryItem getCategoryById(Context context, String id) {
        // A switch on a String first calls id.hashCode, so a null id throws NullPointerException
        // instead of reaching default. Matching is case-sensitive, so "Streaming" returns null.
        switch (id) {
            case "streaming":
                // The arguments are title, icon, header color as ARGB (0xFF alpha, fully opaque),
                // two info lines, then the apps in display order. This is the only category with
                // two premium-only apps.
                return category("Streaming", R.drawable.ic_category_streaming, 0xFFE50914,
                        "Watch your shows from anywhere",
                        "Your viewing stays private on an encrypted connection",
                        app("Netflix", "Series and films on demand", R.drawable.ic_app_netflix,
                                "com.netflix.mediaclient", true, null),
                        app("YouTube", "Videos, channels and live streams", R.drawable.ic_app_youtube,
                                "com.google.android.youtube", false, null),
                        app("Disney+", "Disney, Pixar, Marvel and Star Wars", R.drawable.ic_app_disneyplus,
                                "com.disney.disneyplus", true, null),
                        app("Twitch", "Live game streams and chat", R.drawable.ic_app_twitch,
                                "tv.twitch.android.app", false, "https://www.twitch.tv"));
            // Like every category except streaming, this one has exactly one premium-only app and
            // exactly one app with a web URL.
            case "social":
                return category("Social Media", R.drawable.ic_category_social, 0xFF8E44AD,
                        "Stay in touch with friends",
                        "Hide your IP address from the networks you use",
                        app("Instagram", "Photos, reels and stories", R.drawable.ic_app_instagram,
                                "com.instagram.android", false, null),
                        app("WhatsApp", "Messages and calls", R.drawable.ic_app_whatsapp,
                                "com.whatsapp", false, null),
                        app("X", "News and short posts", R.drawable.ic_app_x,
                                "com.twitter.android", false, "https://x.com"),
                        app("TikTok", "Short videos", R.drawable.ic_app_tiktok,
                                "com.zhiliaoapp.musically", true, null));
            // Here the third app needs premium and the fourth opens in the browser.
            case "browsers":
                return category("Browsers", R.drawable.ic_category_browsers, 0xFF1E88E5,
                        "Browse the web privately",
                        "Every page is loaded through the tunnel",
                        app("Chrome", "Fast web browser", R.drawable.ic_app_chrome,
                                "com.android.chrome", false, null),
                        app("Firefox", "Open source web browser", R.drawable.ic_app_firefox,
                                "org.mozilla.firefox", false, null),
                        app("Opera", "Browser with built-in ad blocker", R.drawable.ic_app_opera,
                                "com.opera.browser", true, null),
                        app("DuckDuckGo", "Search without tracking", R.drawable.ic_app_duckduckgo,
                                "com.duckduckgo.mobile.android", false, "https://duckduckgo.com"));
            // Here the second app needs premium and the fourth opens in the browser.
            case "sports":
                return category("Sports", R.drawable.ic_category_sports, 0xFF2E7D32,
                        "Follow live matches",
                        "Scores and streams from every league",
                        app("ESPN", "Scores, news and highlights", R.drawable.ic_app_espn,
                                "com.espn.score_center", false, null),
                        app("DAZN", "Live sports streaming", R.drawable.ic_app_dazn,
                                "com.dazn", true, null),
                        app("OneFootball", "Football news and results", R.drawable.ic_app_onefootball,
                                "de.motain.iliga", false, null),
                        app("NBA", "Basketball games and stats", R.drawable.ic_app_nba,
                                "com.nbaimd.gametime.nba2011", false, "https://www.nba.com"));
            // The order is reversed here: the third app opens by URL and the fourth needs premium.
            case "music":
                return category("Music", R.drawable.ic_category_music, 0xFFF57C00,
                        "Listen to music anywhere",
                        "Your playlists on a private connection",
                        app("Spotify", "Music and podcasts", R.drawable.ic_app_spotify,
                                "com.spotify.music", false, null),
                        app("YouTube Music", "Songs, albums and videos", R.drawable.ic_app_ytmusic,
                                "com.google.android.apps.youtube.music", false, null),
                        app("SoundCloud", "Tracks from independent artists", R.drawable.ic_app_soundcloud,
                                "com.soundcloud.android", false, "https://soundcloud.com"),
                        app("Deezer", "Music streaming and lyrics", R.drawable.ic_app_deezer,
                                "deezer.android.app", true, null));
            // Here the second app needs premium and the third opens in the browser, so the last
            // app opens by package.
            case "games":
                return category("Games", R.drawable.ic_category_games, 0xFFC2185B,
                        "Play online games",
                        "A stable connection for multiplayer",
                        app("Roblox", "Play and create games", R.drawable.ic_app_roblox,
                                "com.roblox.client", false, null),
                        app("PUBG Mobile", "Battle royale shooter", R.drawable.ic_app_pubg,
                                "com.tencent.ig", true, null),
                        app("Steam", "Store and community for PC games", R.drawable.ic_app_steam,
                                "com.valvesoftware.android.steam.community", false,
                                "https://store.steampowered.com"),
                        app("Discord", "Voice and text chat for gamers", R.drawable.ic_app_discord,
                                "com.discord", false, null));
            // An unknown id gives null, so callers must check the result before reading its
            // fields.
            default:
                return null;
        }
    }

    /**
     * Fills every CategoryItem field. backgroundImageRes is always 0, meaning no image, and the
     * color becomes the gradient start.
     */
    private static CategoryItem category(String title, int iconRes, int color, String info1,
                                         String info2, AppItem... apps) {
        CategoryItem c = new CategoryItem();
        c.title = title;
        c.iconRes = iconRes;
        c.backgroundImageRes = 0;
        c.gradientStartColor = color;
        c.infoText1 = info1;
        c.infoText2 = info2;
        // Copying the varargs into an ArrayList gives a resizable list; the list from
        // Arrays.asList alone is fixed-size and throws on add or remove.
        c.apps = new ArrayList<>(Arrays.asList(apps));
        return c;
    }

    /** A non-null webUrl means the app is opened in the browser. */
    private static AppItem app(String name, String description, int iconRes, String packageName,
                               boolean requiresPremium, String webUrl) {
        AppItem a = new AppItem();
        a.name = name;
        a.description = description;
        a.iconRes = iconRes;
        a.packageName = packageName;
        a.requiresPremium = requiresPremium;
        // openInBrowser is derived from webUrl, so the two always agree for items built here. An
        // empty string still counts as a URL and gives true.
        a.openInBrowser = webUrl != null;
        a.webUrl = webUrl;
        return a;
    }
}
