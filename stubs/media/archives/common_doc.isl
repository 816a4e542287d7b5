archives/common_doc.isl
doc/index.txt
