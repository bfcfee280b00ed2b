/*
 * Shared by the stand-ins for the light-ID SDK's decoder libraries (LightIDCoreModuleInterface,
 * WMDecoder): reads one packet of an ID from a camera frame (NV21, Y plane first).
 *
 * The stand-in's signal: the rows of the decode region are cut into 32 equal bands, one bit each
 * (1 where the band's mean luminance is above 128, sampled over the middle half of the width),
 * most significant first: 8 bits sync (0xA5 light ID, 0x5A frame ID), 8 bits packet index,
 * 8 bits packet count, 8 bits data (one character of the ID). A decoder gathers the packets of
 * one ID over frames; progress is the share of packets received.
 */
#ifndef LIGHTID_SIGNAL_H
#define LIGHTID_SIGNAL_H

#include <string.h>

#define SIGNAL_BANDS 32
#define SIGNAL_MAX_PACKETS 64

typedef struct {
    int count;                           /* packets in the ID, 0 before the first packet */
    int received;                        /* packets received so far */
    unsigned char have[SIGNAL_MAX_PACKETS];
    char data[SIGNAL_MAX_PACKETS + 1];
} signal_state;

static void signal_reset(signal_state *s) {
    memset(s, 0, sizeof(*s));
}

/* Reads the 32 bits of a frame's region; returns 0 when the region is too small. */
static int signal_read(const unsigned char *y, int stride, int x, int top, int w, int h, unsigned int *bits) {
    if (h < SIGNAL_BANDS || w < 4) {
        return 0;
    }
    int band = h / SIGNAL_BANDS;
    unsigned int value = 0;
    for (int b = 0; b < SIGNAL_BANDS; b++) {
        long sum = 0;
        long n = 0;
        for (int row = top + b * band; row < top + (b + 1) * band; row++) {
            for (int col = x + w / 4; col < x + (3 * w) / 4; col++) {
                sum += y[(long) row * stride + col];
                n++;
            }
        }
        value = (value << 1) | ((n > 0 && sum / n > 128) ? 1u : 0u);
    }
    *bits = value;
    return 1;
}

/*
 * Takes one frame into the state. Returns -1 when the frame carries no packet of this sync,
 * else 1 when the packet was new and 0 when it was known already.
 */
static int signal_take(signal_state *s, unsigned int bits, unsigned int sync) {
    if (((bits >> 24) & 0xFF) != sync) {
        return -1;
    }
    int index = (bits >> 16) & 0xFF;
    int count = (bits >> 8) & 0xFF;
    if (count == 0 || count > SIGNAL_MAX_PACKETS || index >= count) {
        return -1;
    }
    if (s->count != count) {
        signal_reset(s);
        s->count = count;
    }
    if (s->have[index]) {
        return 0;
    }
    s->have[index] = 1;
    s->data[index] = (char) (bits & 0xFF);
    s->received++;
    return 1;
}

static int signal_progress(const signal_state *s) {
    return s->count > 0 ? (s->received * 100) / s->count : 0;
}

static int signal_complete(const signal_state *s) {
    return s->count > 0 && s->received == s->count;
}

#endif
