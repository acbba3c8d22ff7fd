// Part of the cloud stand-in (CloudServer): the PDF report of a stored session, built with OpenPDF.
package io.midavik.pod.host.cloud;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

final class ReportPdf {

  private ReportPdf() {
  }

  static byte[] build(String title, String timeHeader, List<String[]> rows) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Document document = new Document();
    try {
      PdfWriter.getInstance(document, out);
      document.open();
      document.add(new Paragraph(title));
      PdfPTable table = new PdfPTable(3);
      for (String cell : new String[] {timeHeader, "Temperature (C)", "Humidity (%RH)"}) {
        table.addCell(cell);
      }
      for (String[] row : rows) {
        for (String cell : row) {
          table.addCell(cell);
        }
      }
      document.add(table);
    } catch (DocumentException e) {
      throw new IOException(e);
    }
    document.close();
    return out.toByteArray();
  }
}
