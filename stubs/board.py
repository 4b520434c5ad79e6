#!/usr/bin/env python3
"""Stand-in for the gimbal controller board (a device), for trying the program without hardware.

Serves a pseudo-terminal, linked under a serial device name (--link), and answers the frames the
program sends: board info, realtime data, read/write params, use defaults, calibrations and the
HOTP key. Frame: 62, id, size, (id+size)&0xff, payload, sum(payload)&0xff; little-endian values.
Python 3 standard library only. Stop with Ctrl-C or SIGTERM.
"""
import argparse, hashlib, hmac, math, os, signal, struct, sys, time, tty

START = 62
CONFIRM = 67
BOARD_INFO, REALTIME, READ_PARAMS, WRITE_PARAMS = 86, 68, 82, 87
USE_DEFAULTS, GET_HOTP_KEY = 70, 72
CALIBRATIONS = (65, 71, 80)  # CMD_CALIB_ACC, CMD_CALIB_EXT_GAIN, CMD_CALIB_POLES
RC_DATA_UNDEF = -8500
DEVICE_ID = bytes([0x5B, 0x6C, 0x01, 0x9E])
HOTP_SECRET = b'board-stand-in-secret'
LOG_EVERY = 200  # log only every Nth realtime poll

# Board defaults, laid out as BoardParams.formatWriteCommand writes them.
DEFAULT_PROFILE = (
    b''.join(struct.pack('<6B', p, 5, 8, 120, 0, 14) for p in (10, 12, 14))  # P,I,D,power,invert,poles
    + struct.pack('<2b', 0, 0)                                               # extFCGain
    + struct.pack('<hh3Bb', -45, 45, 0, 5, 20, 0) * 3   # rcMin/MaxAngle, rcMode, rcLPF, rcSpeed, rcFollow
    + struct.pack('<4B', 100, 0, 0, 0)                   # gyroTrust, useModel, pwmFreq, serialSpeed
    + struct.pack('<3b', 0, 0, 0)                        # rcTrim
    + struct.pack('<2B', 10, 0))                         # rcDeadband, rcExpoRate
DEFAULT_SHARED = (
    struct.pack('<2b', 1, -2)                            # axisTop, axisRight
    + struct.pack('<3B', 2, 0, 0)                        # gyroLPF, i2c_pullups, rcSource
    + bytes([0, 0, 0, 0])                                # rcMap
    + bytes([0, 0, 0])                                   # rcCmd
    + bytes([1, 2, 3, 6, 0, 0])                          # menuCmd
    + bytes([0, 0, 0]))                                  # outputMap
PROFILE_LEN, SHARED_LEN = 53, 21
assert len(DEFAULT_PROFILE) == PROFILE_LEN and len(DEFAULT_SHARED) == SHARED_LEN
WRITE_LEN = 1 + PROFILE_LEN + SHARED_LEN + 1  # profile byte, profile, shared, curProfile

state = {'profiles': [DEFAULT_PROFILE] * 3, 'shared': DEFAULT_SHARED, 'cur': 0, 'hotp': 0, 'polls': 0}


def frame(cmd_id, payload=b''):
    return bytes([START, cmd_id, len(payload), (cmd_id + len(payload)) & 0xFF]) + payload \
        + bytes([sum(payload) & 0xFF])


def log(msg):
    print(msg, flush=True)


def board_info(args):
    return struct.pack('<5B', args.board_ver, args.frw, args.beta, 0, 3) + DEVICE_ID + bytes(8) + b'\x01'


def realtime(args, t):
    def w(x):
        return max(-32768, min(32767, int(x)))
    words = []
    for axis in range(3):
        ph = axis * 2.1
        words += [w((512 if axis == 2 else 0) + 40 * math.sin(0.7 * t + ph)),  # acc
                  w(60 * math.sin(1.3 * t + ph)),                               # gyro
                  w(200 * math.cos(0.2 * t + ph))]                              # mag
    words += [w(100 * math.sin(0.5 * t)), w(t * 10) % 1000, 0, 0]               # debug
    words += [RC_DATA_UNDEF if i == 3 else w(1500 + 500 * math.sin(0.4 * t + i)) for i in range(6)]
    deg = 16384 / 360.0
    yaw = (t * 5 + 180) % 360 - 180                                             # 5 deg/s, wraps
    words += [w(20 * deg * math.sin(0.8 * t)), w(10 * deg * math.sin(0.5 * t)), w(yaw * deg)]
    words += [w(900 + 100 * math.sin(3 * t)), 0]                                # cycleTime, i2c errors
    err = args.error
    if args.clear_after is not None and t >= args.clear_after:
        err = 0
    return struct.pack('<%dh' % len(words), *words) + bytes([err & 0xFF])


def hotp(counter):
    h = hmac.new(HOTP_SECRET, struct.pack('>Q', counter), hashlib.sha1).digest()
    off = h[-1] & 0x0F
    return struct.unpack('>I', h[off:off + 4])[0] & 0x7FFFFFFF


def handle(cmd_id, payload, args, t):
    """Returns the reply frame (or None) and logs the exchange."""
    if cmd_id == REALTIME and not payload:
        state['polls'] += 1
        if state['polls'] % LOG_EVERY == 1:
            log('<- %d realtime poll #%d -> 68 (logged every %d)' % (cmd_id, state['polls'], LOG_EVERY))
        return frame(REALTIME, realtime(args, t))
    reply, note = None, ''
    if cmd_id == BOARD_INFO and not payload:
        reply = frame(BOARD_INFO, board_info(args))
    elif cmd_id == READ_PARAMS and len(payload) == 1 and payload[0] < 3:
        p = payload[0]
        reply = frame(READ_PARAMS, bytes([p]) + state['profiles'][p] + state['shared'] + bytes([state['cur']]))
        note = 'profile %d' % p
    elif cmd_id == WRITE_PARAMS and len(payload) == WRITE_LEN and payload[0] < 3:
        p = payload[0]
        state['profiles'][p] = payload[1:1 + PROFILE_LEN]
        state['shared'] = payload[1 + PROFILE_LEN:-1]
        state['cur'] = min(payload[-1], 2)
        reply, note = frame(CONFIRM, bytes([WRITE_PARAMS])), 'profile %d stored' % p
    elif cmd_id == USE_DEFAULTS and len(payload) == 1 and payload[0] < 3:
        state['profiles'][payload[0]] = DEFAULT_PROFILE
        reply, note = frame(CONFIRM, bytes([USE_DEFAULTS])), 'profile %d reset' % payload[0]
    elif cmd_id in CALIBRATIONS:
        reply = frame(CONFIRM, bytes([cmd_id]))
    elif cmd_id == GET_HOTP_KEY and len(payload) == 4:
        key = hotp(state['hotp'])
        reply, note = frame(GET_HOTP_KEY, struct.pack('<i', key)), 'counter %d key %d' % (state['hotp'], key)
        state['hotp'] += 1
    if reply is None:
        log('<- %d (%d bytes) ignored' % (cmd_id, len(payload)))
    else:
        log('<- %d (%d bytes) -> %d (%d bytes) %s' % (cmd_id, len(payload), reply[1], reply[2], note))
    return reply


def take_frames(buf):
    """Yields (id, payload) of complete valid frames and removes used bytes from buf."""
    while True:
        i = buf.find(bytes([START]))
        if i < 0:
            del buf[:]
            return
        del buf[:i]
        if len(buf) < 4:
            return
        cmd_id, size = buf[1], buf[2]
        if (cmd_id + size) & 0xFF != buf[3]:
            del buf[:1]  # bad header checksum: resync after this start byte
            continue
        if len(buf) < 5 + size:
            return
        payload = bytes(buf[4:4 + size])
        if sum(payload) & 0xFF != buf[4 + size]:
            del buf[:1]  # bad payload checksum: drop and resync
            continue
        del buf[:5 + size]
        yield cmd_id, payload


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the gimbal controller board (a device) on a pty.')
    ap.add_argument('--link', default='/dev/ttyUSB9', help='serial device name to link to the pty (default %(default)s)')
    ap.add_argument('--frw', type=int, default=22, help='firmware version byte (default %(default)s)')
    ap.add_argument('--beta', type=int, default=0, help='beta version byte (default %(default)s)')
    ap.add_argument('--board-ver', type=int, default=30, help='board version byte (default %(default)s)')
    ap.add_argument('--error', type=int, default=0, help='error code in realtime data, e.g. 2 = ERR_CALIB_ACC (default 0)')
    ap.add_argument('--clear-after', type=float, default=None, metavar='SECONDS',
                    help='error code becomes 0 after this many seconds (default: never)')
    args = ap.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)  # slave stays open so the master never sees EIO when the program closes it
    name = os.ttyname(slave)
    if os.path.islink(args.link):
        os.unlink(args.link)
    elif os.path.exists(args.link):
        sys.exit('%s exists and is not a symlink; not replacing it' % args.link)
    os.symlink(name, args.link)
    for sig in (signal.SIGINT, signal.SIGTERM):  # also when started in the background
        signal.signal(sig, lambda *a: sys.exit(0))
    log('Board stand-in serving %s (-> %s)' % (args.link, name))
    start, buf = time.monotonic(), bytearray()
    try:
        while True:
            buf += os.read(master, 4096)
            for cmd_id, payload in take_frames(buf):
                reply = handle(cmd_id, payload, args, time.monotonic() - start)
                if reply:
                    os.write(master, reply)
    finally:
        if os.path.islink(args.link) and os.readlink(args.link) == name:
            os.unlink(args.link)
        log('Board stand-in stopped')


if __name__ == '__main__':
    main()
