#!/usr/bin/env python3
"""Stand-in for the station servers, which can't be had here: on 127.0.0.1, one listener per
station port. GET /3 is an endless generated WAV stream (8 kHz mono 16-bit tones); GET
/recent.json is the station's recent tracks, newest first, computed from playlist.tsv beside this
file and the clock (each track lasts TRACK_SECONDS; each station starts at its own place in the
list); GET /art/NAME.png serves the solid placeholder art in art/. Stops on Ctrl-C or SIGTERM."""
import json
import signal
import math
import os
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PORTS = [7800, 7810, 7820, 7830, 7840]
TRACK_SECONDS = 20
RECENT = 5
RATE = 8000

with open(os.path.join(HERE, 'playlist.tsv'), encoding='utf-8') as f:
    PLAYLIST = [line.rstrip('\n').split('\t') for line in f if line.strip()]


def recent(port, now):
    """The last RECENT tracks of this station, newest (the one playing) first."""
    played = int(now // TRACK_SECONDS) + PORTS.index(port) * 3
    tracks = []
    for k in range(RECENT):
        title, artist, album, art = PLAYLIST[(played - k) % len(PLAYLIST)]
        tracks.append({'title': title, 'artist': artist, 'album': album,
                       'image': 'http://127.0.0.1:%d/art/%s' % (port, art)})
    return tracks


def tone(frequency, seconds):
    samples = int(RATE * seconds)
    return b''.join(struct.pack('<h', int(3000 * math.sin(2 * math.pi * frequency * i / RATE)))
                    for i in range(samples))


class Station(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def do_GET(self):
        port = self.server.server_address[1]
        if self.path == '/3':
            self.send_response(200)
            self.send_header('Content-Type', 'audio/wav')
            self.end_headers()
            header = b'RIFF' + struct.pack('<I', 0xFFFFFFFF) + b'WAVEfmt ' + struct.pack(
                '<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16) + b'data' + struct.pack('<I', 0xFFFFFFFF)
            chunk = tone(220 + PORTS.index(port) * 55, 0.5)
            try:
                self.wfile.write(header)
                while True:  # until the player hangs up; ahead of real time, as the host plays faster
                    self.wfile.write(chunk)
                    time.sleep(0.02)
            except (BrokenPipeError, ConnectionResetError):
                return
        elif self.path == '/recent.json':
            self.reply('application/json', json.dumps(recent(port, time.time())).encode('utf-8'))
        elif self.path.startswith('/art/') and os.path.basename(self.path) in os.listdir(os.path.join(HERE, 'art')):
            with open(os.path.join(HERE, 'art', os.path.basename(self.path)), 'rb') as f:
                self.reply('image/png', f.read())
        else:
            self.send_error(404)

    def reply(self, content_type, body):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    servers = [ThreadingHTTPServer(('127.0.0.1', port), Station) for port in PORTS]
    for server in servers:
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('stations on 127.0.0.1 ports %s' % ' '.join(map(str, PORTS)), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass
    finally:
        for server in servers:
            server.shutdown()


if __name__ == '__main__':
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    main()
