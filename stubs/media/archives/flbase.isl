archives/flbase.isl
bin/zentaria.txt
data/flbase.properties
