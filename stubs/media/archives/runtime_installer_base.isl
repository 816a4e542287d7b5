archives/runtime_installer_base.isl
setup/runtime/installer.txt
