package ru.cn.ad.video;

import android.view.ViewGroup;

import ru.cn.player.SimplePlayer;

/** Where an ad is rendered: the player it may take over and the container it is shown in. */
public class RenderingSettings {
    public SimplePlayer player;
    public ViewGroup container;
}
