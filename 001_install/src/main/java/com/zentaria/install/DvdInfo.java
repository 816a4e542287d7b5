/*
 * Pairs one of three installation-media kinds with an optional filesystem path; the kind supplies
 * a fixed label, and the predicates test it by identity.
 */
package com.zentaria.install;

public class DvdInfo {
    
    /**
     * Each constant carries the label returned by getDescription.
     */
    public enum DvdType {
        REGULAR_DVD("ZENTARIA Multiphysics/ZENTARIA Server"),
        RUNTIME_DVD("ZENTARIA Runtime"),
        DBSERVER_DVD("Model Manager Server");
        
        private final String description;
        private DvdType(String descr) {
            description = descr;
        }
    };
    
    private final DvdType dvdType;
    /**
     * May be null; hasPath reports whether a path was supplied.
     */
    private final String path;
    
    public DvdInfo(DvdType type, String path) {
        this.dvdType = type;
        this.path = path;
    }
    
    public DvdType getType() {
        return dvdType;
    }
    
    public boolean isRuntime() {
        return (dvdType == DvdType.RUNTIME_DVD);
    }
    
    public boolean isDbServer() {
        return (dvdType == DvdType.DBSERVER_DVD);
    }
    
    public boolean isRegular() {
        return (dvdType == DvdType.REGULAR_DVD);
    }
    
    public String getDescription() {
        return dvdType.description;
    }
    
    /**
     * Checks only that a path was given, not that it exists.
     */
    public boolean hasPath() {
        return (path != null);
    }
    
    public String getPath() {
        return path;
    }
}
