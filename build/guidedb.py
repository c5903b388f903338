#!/usr/bin/env python3
"""Builds the bundled main database asset from the SQL text in src/main/sql.

Makes target/guidedb/poi_db_main_<v> (v = R.string.schemaVervion of src/main/res/values/strings.xml)
from schema.sql and guide.sql, then zips it as the single entry "poi_db_main_<v>" into
target/assets/data/poi_db_main_<v>: InitialDataTask (of GuideContainerSplashScreenActivity) saves that asset as
<databases dir>/poi_db_main_<v>.zip and CommonUtils.unzipFile extracts the entry beside it, which
gives the file StoragePaths.getPoiDbName names.

Before that, src/main/assets is copied into target/assets, so target/assets is the whole asset
folder for aapt (-A target/assets) and for Robolectric (android_merged_assets).

Usage: python3 build/guidedb.py [project dir]   (standard library only)
"""
import os
import re
import shutil
import sqlite3
import sys
import zipfile


def schema_version(project):
    path = os.path.join(project, "src", "main", "res", "values", "strings.xml")
    with open(path, encoding="utf-8") as f:
        text = f.read()
    m = re.search(r'<string\s+name="schemaVervion"\s*>\s*([^<\s]+)\s*</string>', text)
    if not m:
        raise SystemExit("guidedb: no schemaVervion string in " + path)
    return m.group(1)


def read_sql(project, name):
    with open(os.path.join(project, "src", "main", "sql", name), encoding="utf-8") as f:
        return f.read()


def build_database(project, db_path):
    if os.path.exists(db_path):
        os.remove(db_path)
    os.makedirs(os.path.dirname(db_path), exist_ok=True)
    conn = sqlite3.connect(db_path)
    try:
        conn.execute("PRAGMA journal_mode=DELETE")
        conn.executescript(read_sql(project, "schema.sql"))
        conn.executescript("BEGIN;\n" + read_sql(project, "guide.sql") + "\nCOMMIT;")
        conn.execute("VACUUM")
    finally:
        conn.close()


def main(argv):
    project = os.path.abspath(argv[1] if len(argv) > 1 else os.path.join(os.path.dirname(__file__), ".."))
    target = os.path.join(project, "target")
    name = "poi_db_main_" + schema_version(project)

    assets = os.path.join(target, "assets")
    src_assets = os.path.join(project, "src", "main", "assets")
    if os.path.isdir(src_assets):
        shutil.copytree(src_assets, assets, dirs_exist_ok=True)

    db_path = os.path.join(target, "guidedb", name)
    build_database(project, db_path)

    zip_path = os.path.join(assets, "data", name)
    os.makedirs(os.path.dirname(zip_path), exist_ok=True)
    tmp = zip_path + ".tmp"
    with zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED) as z:
        z.write(db_path, arcname=name)
    os.replace(tmp, zip_path)
    print("guidedb: %s (%d bytes) -> %s (%d bytes)" % (db_path, os.path.getsize(db_path), zip_path, os.path.getsize(zip_path)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
