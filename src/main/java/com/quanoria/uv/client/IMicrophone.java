package com.quanoria.uv.client;

/**
 * A source of audio.
 */
public interface IMicrophone {
}
