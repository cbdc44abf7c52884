#!/bin/sh
# Lays the rooted phone's stand-in on this machine (a throwaway sandbox where we are root):
# stubs/system at /system, stubs/data at /data, and an empty su log.
stubs=$(cd "$(dirname "$0")" && pwd)
rm -rf /system /data
cp -a "$stubs/system" /system
cp -a "$stubs/data" /data
mkdir -p /data/local/tmp
: > /data/local/tmp/su.log
