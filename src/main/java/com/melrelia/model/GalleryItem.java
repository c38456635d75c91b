/*
 * Declares no members beyond SesameModelObject except its own serialization version id.
 */
package com.melrelia.model;

public class GalleryItem extends SesameModelObject {


    private static final long serialVersionUID = 8128837549175448841L;
}
