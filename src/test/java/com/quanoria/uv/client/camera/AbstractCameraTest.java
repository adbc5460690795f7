package com.quanoria.uv.client.camera;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractCameraTest {

    static final class Camera extends AbstractCamera {
        void shoot(final MediaData frame) {
            fireOnVideoData(frame);
        }
    }

    @Test
    void eachListenerGetsEachFrameOnce() {
        final List<String> got = new ArrayList<String>();
        final ICamera.IListener first = frame -> got.add("first " + frame.tag());
        final ICamera.IListener second = frame -> got.add("second " + frame.tag());
        final Camera camera = new Camera();
        camera.addListener(first);
        camera.addListener(first);
        camera.addListener(second);
        camera.shoot(MediaDataFactory.create(1, new byte[0]));
        camera.removeListener(first);
        camera.shoot(MediaDataFactory.create(2, new byte[0]));
        assertEquals(java.util.Arrays.asList("first 1", "second 1", "second 2"), got);
    }
}
