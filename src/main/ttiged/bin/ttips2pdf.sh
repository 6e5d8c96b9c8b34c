#!/bin/sh
# PostScript to PDF: ttips2pdf.sh IN.ps OUT.pdf
exec ps2pdf "$1" "$2"
