// Stand-in for VuDroid's PDF codec, whose native decoder is built for devices only: it just
// names the codec that DecodeServiceBase is built with; Apache PDFBox does the decoding there.
package org.vudroid.pdfdroid.codec;

public class PdfContext {
}
