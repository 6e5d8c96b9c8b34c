#!/bin/sh
# Installs and starts what both programs use on Debian: MariaDB with the database ttiged,
# tesseract, ImageMagick, Ghostscript and CUPS with a PDF queue as the default printer.
set -e
export DEBIAN_FRONTEND=noninteractive
if ! command -v mariadbd >/dev/null || ! command -v tesseract >/dev/null || ! command -v lpstat >/dev/null \
    || [ ! -e /usr/bin/convert ] || [ ! -e /usr/bin/lpr ] || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
  apt-get update -qq
  apt-get install -y -qq mariadb-server tesseract-ocr tesseract-ocr-por imagemagick ghostscript \
    cups cups-bsd printer-driver-cups-pdf >/dev/null
fi
# EclipseLink names tables in upper case and the code's SQL in mixed case: compare them without case.
printf '[mysqld]\nlower_case_table_names=1\n' > /etc/mysql/mariadb.conf.d/90-ttiged.cnf
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe >/dev/null 2>&1 &)
  for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS ttiged;
CREATE USER IF NOT EXISTS 'ttiged'@'localhost' IDENTIFIED BY 'ttiged';
GRANT ALL ON ttiged.* TO 'ttiged'@'localhost';"
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
  cupsd
  for i in $(seq 30); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 1; done
fi
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
mkdir -p /home/ocruser
