#!/bin/sh
# ttitransform.sh IN OUT RADIUS: thickens dark strokes (erode with a diamond of RADIUS) for OCR.
# ttitransform.sh IN OUT: crops the white border around the page.
# The output appears whole, at once.
if [ -n "$3" ]; then
  convert "$1" -morphology Erode "Diamond:$3" "jpg:$2.part"
else
  convert "$1" -fuzz 20% -trim +repage "jpg:$2.part"
fi && mv "$2.part" "$2"
