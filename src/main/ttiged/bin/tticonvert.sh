#!/bin/sh
# Converts an image (a TIFF) to JPEG: tticonvert.sh IN OUT. The output appears whole, at once.
convert "$1" "jpg:$2.part" && mv "$2.part" "$2"
