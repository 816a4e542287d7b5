archives/runtime_glnxa64.isl
bin/glnxa64/zentariart.txt
lib/glnxa64/runtime.properties
