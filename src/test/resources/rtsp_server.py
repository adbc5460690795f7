# GStreamer's RTSP server for the tests: python3 rtsp_server.py PORT play|record
# play: /test serves H.264 + AAC; record: /live takes one track and /av two.
import sys
import gi
gi.require_version('Gst', '1.0')
gi.require_version('GstRtspServer', '1.0')
from gi.repository import Gst, GstRtspServer, GLib

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address('127.0.0.1')
server.set_service(sys.argv[1])
mounts = server.get_mount_points()


def mount(path, launch, record=False):
    factory = GstRtspServer.RTSPMediaFactory()
    factory.set_launch(launch)
    factory.set_shared(True)
    if record:
        factory.set_transport_mode(GstRtspServer.RTSPTransportMode.RECORD)
    mounts.add_factory(path, factory)


if sys.argv[2] == 'play':
    mount('/test', '( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=25/1'
          ' ! x264enc tune=zerolatency key-int-max=25 ! video/x-h264,profile=baseline'
          ' ! rtph264pay name=pay0 pt=96 config-interval=1 audiotestsrc is-live=true wave=sine'
          ' ! audioconvert ! audioresample ! audio/x-raw,rate=44100,channels=1 ! avenc_aac'
          ' ! aacparse ! rtpmp4gpay name=pay1 pt=97 )')
else:
    mount('/live', '( fakesink name=depay0 async=false )', True)
    mount('/av', '( fakesink name=depay0 async=false fakesink name=depay1 async=false )', True)

server.attach(None)
print('ready', flush=True)
GLib.MainLoop().run()
