archives/fl_lic.isl
license/readme.txt
