package ru.cn.tv.stb.settings;

/** A user playlist row of the settings list. */
class UserPlaylistItem {
    final int playlistId;
    final String title;
    final String location;

    UserPlaylistItem(int playlistId, String title, String location) {
        this.playlistId = playlistId;
        this.title = title;
        this.location = location;
    }
}
