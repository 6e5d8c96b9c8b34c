#!/bin/sh
# OCR of an image: ttiocr.sh IMAGE OUTBASE [-l LANG]; tesseract writes OUTBASE.txt.
exec tesseract "$@"
