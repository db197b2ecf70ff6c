/*
 * Shared names for the Jazz compact rendering XML: the content type, the jp namespace and prefix,
 * and the qualified names of its elements and size attributes, used when the compact rendering
 * document is written.
 */
package com.ibm.rational.cm.rest.response.writer.preview;

/**
 * Jazz presentation constants used by compact rendering documents.
 * 
 */
public interface JazzPresentationConstants
   {
   String JAZZ_COMPACT_RENDERING_CONTENT_TYPE = "application/x-jazz-compact-rendering";

   String NAMESPACE = "http://jazz.net/xmlns/prod/jazz/presentation/1.0/";
   String PREFIX = "jp";

   String COMPACT_RENDERING_ELEMENT = PREFIX + ":CompactRendering";
   String ICON_ELEMENT = PREFIX + ":icon";
   String SMALL_PREVIEW_ELEMENT = PREFIX + ":smallPreview";
   String LARGE_PREVIEW_ELEMENT = PREFIX + ":largePreview";

   String PREFERRED_WIDTH = "jp:preferred_width";
   String PREFERRED_HEIGHT = "jp:preferred_height";
   }
