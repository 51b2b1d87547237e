package com.mivorio.dev663676.app797303;

/** How AudioService plays a remote track; streaming is the only mode. */
public enum PlayerMode {
    STREAM
}
