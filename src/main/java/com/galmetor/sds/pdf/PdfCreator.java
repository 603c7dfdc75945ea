/*
 * Builds a PDF from a stored document's pages with the com.lowagie PDF library, and can draw a
 * footer on each page. create loads the page settings and the document, picks the pages and a file
 * name, and skips writing when the existing file is newer than the document and the last sync.
 * Otherwise it writes the title, then for each page its title, its scaled image with annotations
 * from createAnnotation, and its note, and closes the document. Fields such as margin, pageSize,
 * titleFontSize and pageTitleFontSize are set or changed by create and read by createAnnotation,
 * so createAnnotation is only meaningful during create. A second instance made with the String
 * constructor holds the footer table that onEndPage draws.
 */
package com.galmetor.sds.pdf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.utils.ImageSizes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Instances have two roles: the no-argument constructor gives an exporter for create, and the
 * String constructor gives a page event that only draws the footer.
 */
public class PdfCreator extends PdfPageEventHelper {

	private String logTag = "PDFCreator";

	/**
	 * Name of the subfolder inside the document's folder where PDFs go when no save path is given.
	 */
	public static String folderName = "PDF";
	/**
	 * Page margin in points; create sets it to 0 when the settings have no margins, and it feeds
	 * the Document margins, the image fit and createAnnotation's top offset.
	 */
	private int margin = 30;

	private boolean showAnnotations;
	/**
	 * Half the side of the annotation rectangle, so each note marker is a 20 by 20 point box
	 * centred on its point.
	 */
	private int annotationSize = 10;
	private String annotationTitle = "PDF Annotation";
	private boolean showNotes;
	/**
	 * Besides sizing the title, this value is an offset in createAnnotation; create sets it to 0
	 * after each page and when titles are off.
	 */
	private float titleFontSize = 22;
	private float pageTitleFontSize = 18;
	private float noteFontSize = 16;
	
	private boolean hasPassword;
	
	private Rectangle pageSize;
	private int spacing = 25;
	
	private String password =  null;

	/**
	 * Built only by the String constructor; onEndPage reads it, so only such an instance may be
	 * registered as a page event.
	 */
	private PdfPTable footerTable;

	/**
	 * Set before the up-to-date check, so callers get the path even when nothing was rewritten;
	 * the error paths delete this file.
	 */
	private String outputPath = null;
	private String documentTitle = null;
	
	public PdfCreator()
	{
	}
	
	public String getOutputPath()
	{
		return outputPath;
	}
	public String getDocumentTitle()
	{
		return documentTitle;
	}

	/**
	 * Creates a PDF from the document's pages, or only from the given pages, using the document's page settings.
	 * @param savePath target file, or empty to save into the document's PDF folder
	 * @param openWhenDone opens the PDF in a viewer afterwards
	 * @return true if the PDF was written or is already up to date
	 */
	public boolean create(Context context, Integer documentDBId, ArrayList<Long> PageDBIds, String password, boolean openWhenDone, String savePath)
	{
		// Used only for the document title; page titles and notes build their own selectors.
		FontSelector selector = new FontSelector();
		
		AppPreferences prefs = new AppPreferences(context);
		PageSettings pageSetting = PageSettings.find(documentDBId, context);
		if(pageSetting == null){
			// With no stored settings for the document, the defaults are used.
			pageSetting  = PageSettings.getDefault(documentDBId, context);
		}
		
		boolean showTitle = pageSetting.showTitle();
		boolean hasMargins = pageSetting.hasMargins();
		
		if(!hasMargins){
			margin = 0;
		}
		
		this.showNotes = pageSetting.showNotes();
		this.showAnnotations = pageSetting.showAnnotations();
		
		
		if(pageSetting.getPassword()!= null && !pageSetting.getPassword().equals("")){
			this.hasPassword = true;
			this.password = pageSetting.getPassword();
		}
		
		this.pageSize = pageSizeFor(pageSetting.getPageSizeName());
		
		
		
		// In the free version 30 points are kept at the bottom for the watermark footer drawn by
		// onEndPage.
		int minBottomMargin = (prefs.isFullVersion()||prefs.isSubscribed())?0:30;
	

		// The bottom margin is the larger of the two, e.g. margins on (30) gives 30, and margins
		// off in the free version gives 0 on the sides and 30 at the bottom.
		Document doc = new Document(this.pageSize, margin, margin, margin, Math.max(minBottomMargin, margin));
		
		try {
			
			
			
			Document2 sourceDocument = Document2.load(documentDBId, context, false);
			
			String fileBasePath = sourceDocument.getFolderPath();
			List<Note> pageList = new ArrayList<Note>();
			
			String fileName ;
			if(PageDBIds == null)
			{
				pageList = sourceDocument.getPages();
				fileName =  sourceDocument.getName();
			}
			else if(PageDBIds.size() == sourceDocument.getPages().size()) //if the selected pages are all of the document's pages
			{
				pageList = sourceDocument.getPages();
				fileName =  sourceDocument.getName();
			}
			else {
				//export single page or selected pages

				for (int i = 0; i < PageDBIds.size(); i++) {
					Note newNote= Note.getById(PageDBIds.get(i).intValue(), context);
					pageList.add(newNote);
				}
		
				// One page gives a name like "Doc - PageName"; several give "Doc - " plus the
				// custom-title string.
				if(PageDBIds.size() == 1){
					Note note = pageList.get(0);
					fileName = sourceDocument.getName() + " - " + note.getName();
				}
				else{
					fileName = sourceDocument.getName() + " - " + context.getResources().getString(R.string.PDFCustomTitle);
				}
			}
			
			
			
			
			
			
			File pdfFilePath ;

			//Create Dir if_not_exist

			File pdfSaveDir = new File(fileBasePath+File.separator+folderName);
			// Creates the PDF folder inside the document folder; this happens even when a save
			// path is given.
			if(!pdfSaveDir.exists())
			{
				pdfSaveDir.mkdir();
			}

			Date currentTime = new Date();

			
			if(savePath != null && !savePath.equals(""))
			{
				pdfFilePath = new File(savePath);	
			}
			else
			{
				
				// Slashes are removed so the name cannot add folder levels, e.g. "Q1/Q2" becomes
				// "Q1Q2.pdf".
				savePath = pdfSaveDir + File.separator + fileName.replace("/", "") + ".pdf";
				pdfFilePath = new File(savePath);
			}
			
			documentTitle=fileName;
			outputPath = savePath;

			
			// File.lastModified returns 0 for a missing file, so Date(0) is before the document
			// date and a new PDF is written.
			Date lastModifiedDate = new Date(pdfFilePath.lastModified()); //Get last modified date of that PDF File
			Date saveDocModifiedTime = sourceDocument.getModifiedDate();//Get document modification date
			Date lastSyncTime = new Date(prefs.getSyncTime());

			if(lastModifiedDate.before(saveDocModifiedTime) || !fileName.equals(sourceDocument.getName()) || lastModifiedDate.before(lastSyncTime)) //If the PDF is older than the document or the last sync,
				//or holds only selected pages, then create/ override this PDF.
			{

				// The FileOutputStream truncates an existing file, so from here a failure leaves a
				// broken PDF on disk.
				PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdfFilePath));
				
				if(this.hasPassword && this.password != null)
				{
					// The page setting's password is both the user (opening) and the owner password,
					// so whoever opens the PDF has the owner's rights beside the printing permitted.
					// Encryption must be set before doc.open().
					writer.setEncryption(this.password.getBytes(), this.password.getBytes() , PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
				}
				doc.open();
				
				
				if (showTitle)  { //print doc title
					
					selector.addFont(FontFactory.getFont("Times", titleFontSize, Font.BOLD, new GrayColor(0.3f)));
					
					// The language is fixed to English, so the CJK and Cyrillic fonts are never added
					if ("eng".equals("jpn")) {
						selector.addFont(FontFactory.getFont("MSung-Light", "UniCNS-UCS2-H",
								true, titleFontSize,Font.BOLD,new GrayColor(0.3f)));
					}else if ("eng".equals("kor")) {
						selector.addFont(FontFactory.getFont("HYGoThic-Medium", "UniKS-UCS2-H",
								true, titleFontSize,Font.BOLD, new GrayColor(0.3f)));
					}else if ("eng".equals("rus")) {
						selector.addFont(FontFactory.getFont("assets/fonts/Frabk.TTF",
								BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED,
								titleFontSize,Font.BOLD,new GrayColor(0.3f)));
				
					}
					// process splits the text into chunks, each using the first added font that
					// can show its characters.
					Paragraph titleParagraph =  new Paragraph(selector.process(sourceDocument.getName()));
					titleParagraph.setAlignment(Element.ALIGN_CENTER);
					doc.add(titleParagraph);
				}
				
				// Registered after open but before any page ends, so the footer is drawn on every
				// page, including the first.
				if(!(prefs.isFullVersion()||prefs.isSubscribed()))
				{
					writer.setPageEvent(new PdfCreator(context.getResources().getString(R.string.PDF_Watermark)));
				}

				
				
				//Now loop on pages and create them.
				for(int i=0; i <(pageList.size());i++){
					
					if (showTitle)  {
						FontSelector pageTitleSelector = new FontSelector();
						pageTitleSelector.addFont(FontFactory.getFont("Times", pageTitleFontSize, Font.UNDERLINE, new GrayColor(0.3f)));
						
						if ("eng".equals("jpn")) {
							pageTitleSelector.addFont(FontFactory.getFont("MSung-Light", "UniCNS-UCS2-H", true, pageTitleFontSize, Font.UNDERLINE, new GrayColor(0.3f)));
						}else if ("eng".equals("kor")) {
							pageTitleSelector.addFont(FontFactory.getFont("HYGoThic-Medium",
									"UniKS-UCS2-H", true, pageTitleFontSize, Font.UNDERLINE, new GrayColor(0.3f)));
						}
						else if ("eng".equals("rus")) {
							pageTitleSelector.addFont(FontFactory.getFont("assets/fonts/Frabk.TTF",
									BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED,
									pageTitleFontSize,Font.UNDERLINE, new GrayColor(0.3f)));
					
						}
						

						Paragraph pageTitleParagraph = new Paragraph(pageTitleSelector.process(pageList.get(i).getName() ) );
						pageTitleParagraph.setAlignment(Element.ALIGN_LEFT);
						doc.add(pageTitleParagraph);
						Log.d(logTag,"Page title added for page  : " + i);
					}


					String imagePath = pageList.get(i).getImagePath();
					Log.d(logTag,"Image Path is : " + imagePath);

					Image myImg = null;
					ByteArrayOutputStream stream = new ByteArrayOutputStream();		
					
					// Pages without an image, or whose path holds ".pdf", become text only, and
					// their note is written even when showNotes is off.
					if(imagePath == null || imagePath.equals("") || imagePath.contains(".pdf")){
						
						FontSelector pageNoteSelector = new FontSelector();
						pageNoteSelector.addFont(FontFactory.getFont("Times", noteFontSize, 0, new GrayColor(0.3f)));
						
						if ("eng".equals("jpn")) {
							pageNoteSelector.addFont(FontFactory.getFont("MSung-Light", "UniCNS-UCS2-H", true, noteFontSize, 0, new GrayColor(0.3f)));
						}else if ("eng".equals("kor")) {
							pageNoteSelector.addFont(FontFactory.getFont("HYGoThic-Medium",
									"UniKS-UCS2-H", true, noteFontSize, 0, new GrayColor(0.3f)));
						}else if ("eng".equals("rus")) {
							pageNoteSelector.addFont(FontFactory.getFont("assets/fonts/Frabk.TTF",
									BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED,
									noteFontSize,0, new GrayColor(0.3f)));
					
						}
						
							
						
						if(pageList.get(i).getText() != null && !pageList.get(i).getText().equals(""))
						{
							Paragraph pageNoteParagraph = new Paragraph(pageNoteSelector.process( pageList.get(i).getText() ) );
							pageNoteParagraph.setAlignment(Element.ALIGN_LEFT);
							doc.add(Chunk.NEWLINE);
							doc.add(pageNoteParagraph);
						}
					}
					else {

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// A bounds-only decode fills outWidth and outHeight without loading
						// pixels; these original sizes map annotation points later.
						BitmapFactory.decodeFile(imagePath,options);
						float origWidth = options.outWidth;
						float origHeight =	options.outHeight;

						Log.d(logTag,"Image BEFORE Scaling size width :" + options.outWidth  +" H : " + options.outHeight);

						// inSampleSize makes the real decode downsample by that factor to keep
						// memory near the page size.
						options.inSampleSize = ImageSizes.sampleSize(options,imagePath, (int) this.pageSize.getWidth(), (int) this.pageSize.getHeight());

						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inDither = false;
						options.inJustDecodeBounds = false;

						Bitmap temp = BitmapFactory.decodeFile(imagePath,options);
						// A failed decode goes to the IOException handler, which deletes the
						// partly written file.
						if (temp == null)
							throw new IOException("Cannot decode " + imagePath);
						
						Log.d(logTag,"Image AFTER Scaling size width :" + options.outWidth  +" H : " + options.outHeight);

						// The first page also carries the document title, so 60 points are
						// reserved there and 25 on later pages.
						float spaceForTitle = i == 0 ? 25 + 35 : 25;
						// These are the reserved space, not maxima; e.g. A4 (595 by 842), titles
						// on, margins 30, first page: height 60 plus 60 is 120, width 60.
						int max_height = 0, max_width = 0;
						if (showTitle)  // Space For PDF Title.
						{
							max_height =(int) (max_height + spaceForTitle);
						}
						if (hasMargins) //space for PDF Margins
						{
							max_height = max_height + margin*2;
							max_width = max_width + margin*2;
						}

						// With margins on the bottom margin already holds the footer, so extra
						// space is reserved only without them.
						if(!(prefs.isFullVersion()||prefs.isSubscribed())&& !hasMargins)
						{	// Space For PDF WatermarkS
							max_height = max_height + minBottomMargin;
						}




						// The bitmap is stored as JPEG at the preferred quality and recycled once
						// its bytes are in the stream, freeing its pixel memory.
						temp.compress(Bitmap.CompressFormat.JPEG, prefs.getJpegQuality(), stream);
						temp.recycle();
						myImg = Image.getInstance(stream.toByteArray());
						myImg.setAlignment(Element.ALIGN_CENTER);

						//Scaling to fit all in one page
						if(  myImg.getWidth() >= myImg.getHeight() ){	
							float resize = (this.pageSize.getWidth()-max_width)/myImg.getWidth();
							if( (resize * myImg.getHeight()) > (this.pageSize.getHeight()-max_height))
							{
								resize =  (this.pageSize.getHeight()-max_height)/myImg.getHeight();
							}
							myImg.scalePercent(resize*100);
						}else{
							// Tall images fit the height first; e.g. 1000 by 3000 gives 722/3000 =
							// 0.2407, width 240.7 fits 535.
							float resize = (this.pageSize.getHeight()-max_height)/myImg.getHeight();
							if( (resize * myImg.getWidth()) > (this.pageSize.getWidth()-max_width))
							{
								resize =  (this.pageSize.getWidth()-max_width)/myImg.getWidth();
							}
							myImg.scalePercent(resize*100);
						}
						
						Log.d(logTag,"myImg height: " + myImg.getScaledHeight());
						Log.d(logTag,"myImg Width: " + myImg.getScaledWidth());
						
						if(showAnnotations){
							List<PageNote> annotations = PageNote.loadForNote(pageList.get(i).getId(), context);

							for (int k=0;k<annotations.size();k++){
								
								// With these values createAnnotation's offset 13 + 0 - 13 is 0, so
								// only the margin moves the points.
								if(!showTitle){
									titleFontSize = 0;
									pageTitleFontSize = 13;
								}

								// Stored points are in original image pixels; passing both the
								// scaled and the original sizes lets createAnnotation rescale
								// them.
								PdfAnnotation myAnno = createAnnotation((int)myImg.getScaledWidth(), (int)myImg.getScaledHeight(),
										annotations.get(k).getContent(),
										annotations.get(k).getX(),
										annotations.get(k).getY(),
										origWidth,
										origHeight,
										writer);
								
								Log.d(logTag,"Annoationation should be added");

								writer.addAnnotation(myAnno);								

							}
						}
						doc.add(myImg);
						
						if(showNotes && pageList.get(i).getText() != null && !pageList.get(i).getText().equals("")){

							FontSelector pageNoteSelector = new FontSelector();
							pageNoteSelector.addFont(FontFactory.getFont("Times", noteFontSize, 0, new GrayColor(0.3f)));
							
							if ("eng".equals("jpn")) {
								pageNoteSelector.addFont(FontFactory.getFont("MSung-Light", "UniCNS-UCS2-H", true, noteFontSize, 0, new GrayColor(0.3f)));
							}else if ("eng".equals("kor")) {
								pageNoteSelector.addFont(FontFactory.getFont("HYGoThic-Medium",
										"UniKS-UCS2-H", true, noteFontSize, 0, new GrayColor(0.3f)));
							}else if ("eng".equals("rus")) {
								pageNoteSelector.addFont(FontFactory.getFont("assets/fonts/Frabk.TTF",
										BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED,
										noteFontSize, 0, new GrayColor(0.3f)));
						
							}


							Paragraph pageNoteParagraph = new Paragraph(pageNoteSelector.process( pageList.get(i).getText() ) );
							pageNoteParagraph.setAlignment(Element.ALIGN_LEFT);
							doc.add(pageNoteParagraph);
						}

					}
					
						//After finished printing page, start a new page.
					if(i+1 != pageList.size()) 
					{
						doc.newPage();
					}
					
					
					// The document title is only on the first page, so later pages drop its size
					// from createAnnotation's offset.
					titleFontSize = 0;

					Log.d(logTag,"End of page ############################");
					
				}
				
			}
			// Runs also when the PDF was up to date and not rewritten.
			if(openWhenDone){
				openFile(context, pdfFilePath);
			}

			// The finally block still runs, and its return false replaces this true when closing
			// fails.
			return true;
		} catch (DocumentException de) {
			// The file is left as written so far and create returns false.
			Log.e("PDFCreator", "DocumentException:" + de);
		} catch (IOException ioe) {
			Log.e("PDFCreator", "ioException:" + ioe);
			// A partly written PDF would count as up to date on the next export.
			new File(outputPath).delete();
		}
		finally
		{
			try {
				// When the PDF was up to date the document was never opened, so nothing is closed.
				// Closing an opened document that has no content throws ExceptionConverter, and
				// the empty file is dropped and the export fails.
				if(doc.isOpen()){
					doc.close();
				}
			} catch (ExceptionConverter ec) {
				Log.e("PDFCreator", "Document has no pages:" + ec);
				new File(outputPath).delete();
				return false;
			}
		}


		// Reached only after one of the caught exceptions.
		return false;
	}
	
	/**
	 * create() passes the original width as origImgWidth and the original height as origImgHeight.
	 * So x is scaled by width and y by height.
	 */
	private PdfAnnotation createAnnotation(int imgWidth, int imgHeight, String annotationDetail,
			float xAxis,float yAxis, float origImgWidth, float origImgHeight ,PdfWriter writer ){
		

		//Y axes in PDF & Android point in opposite directions
		
		//First: calculate top & left of image inside container
		
		int halfImageWidth = imgWidth/2;
		// The image is centred, so its left edge is half the page minus half the image; e.g. 595
		// wide and 535 image gives 297.5 - 267 = 30.5.
		float left =  (this.pageSize.getWidth()/2) - halfImageWidth;
		
		// Estimates the image top from the title sizes: first page with titles 18 + 22 - 13 + 30 =
		// 57, plus 13.5 below gives 70.5; later pages give 37.5; no titles give 30.
		float top = pageTitleFontSize + titleFontSize - 13 +margin;
		float cols = 2.0f;
		
		
		top = top + (pageTitleFontSize + titleFontSize - 13)/(cols);
		
		
		// Rescales from original pixels to placed points, e.g. x = 1000 on a 2000 wide image shown
		// 535 wide gives 267.5.
		float width = (xAxis * imgWidth)/origImgWidth;
		float xAxisStart = width + left;
		float height = (yAxis * imgHeight)/origImgHeight;
		float yAxisStart = height + top;
		// PDF y counts up from the page bottom, so on A4 a point 100 points down sits at 842 - 100
		// = 742.
		yAxisStart = this.pageSize.getHeight() - yAxisStart;

		
		
		// A closed text note with the "Comment" icon in a square centred on the point.
		PdfAnnotation myAnno = PdfAnnotation.createText( writer,new Rectangle( xAxisStart - annotationSize,yAxisStart + annotationSize,
												  xAxisStart + annotationSize, yAxisStart - annotationSize),								 
			   this.annotationTitle, annotationDetail, false, "Comment" );
		
		return myAnno;
		
	}
	
	/**
	 * Names must match exactly, case included; any other name, e.g. "letter", gives A4.
	 */
	private Rectangle pageSizeFor(String pageName){
		Log.d(logTag,"PageSize from Prefernce is " + pageName);
		if(pageName.equals("A3")){
			return PageSize.A3;
		}else if(pageName.equals("A4")){
			return PageSize.A4;
		}else if(pageName.equals("A5")){
			return PageSize.A5;
		}else if(pageName.equals("B4")){
			return PageSize.B4;
		}else if(pageName.equals("B5")){
			return PageSize.B5;
		}else if(pageName.equals("Tabloid")){
			return PageSize.TABLOID;
		}else if(pageName.equals("Letter")){
			return PageSize.LETTER;
		}else if(pageName.equals("POSTCARD")){
			return PageSize.POSTCARD;
		}else if(pageName.equals("Legal")){
			return PageSize.LEGAL;
		}else if(pageName.equals("American FoolScap")){
			return PageSize.FLSA;
		}else if(pageName.equals("Europe FoolScap")){
			return PageSize.FLSE;
		}else
			return PageSize.A4;
		
	}
	
	
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();
		
		// Centres the 400 point table between the margins, e.g. A4 with margin 30: (535 - 400) / 2
		// + 30 = 97.5.
		float width = (document.right() - document.left() - footerTable.getTotalWidth()) / 2 + document.leftMargin();
		// Puts the table's top 10 points under the body, inside the bottom margin kept for it.
		float height = document.bottom() - 10;
		// Rows 0 to -1 means all rows, drawn straight on the page content.
		footerTable.writeSelectedRows(0, -1, width, height, cb);
	}
	
	/**
	 * Builds a one-cell footer holding the text followed by a clickable download link.
	 */
	public PdfCreator(String text){
		FontSelector selector = new FontSelector();
		selector.addFont(FontFactory.getFont("Times", 10, 0, new GrayColor(0.3f)));

		Font fontJapan = FontFactory.getFont(
			    "MSung-Light", "UniCNS-UCS2-H", true, 10, 0, new GrayColor(0.3f));
				selector.addFont(fontJapan);
				
		Font fontKorean = FontFactory.getFont("HYGoThic-Medium",
			"UniKS-UCS2-H", true, 10, 0, new GrayColor(0.3f));
	
				selector.addFont(fontKorean);
		
		Font fontRus = FontFactory.getFont("assets/fonts/Frabk.TTF",
		BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED,
			10,0, new GrayColor(0.3f));
	
				selector.addFont(fontRus);
		
		footerTable = new PdfPTable(1);
		footerTable.setTotalWidth(400);
		footerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
		

		// Only the top border stays, as a line above the footer text.
		footerTable.getDefaultCell().setBorderWidthBottom(0);
		footerTable.getDefaultCell().setBorderWidthRight(0);
		footerTable.getDefaultCell().setBorderWidthLeft(0);
		
		Paragraph pageNoteParagraph = new Paragraph();
		
		Anchor anchor = new Anchor(text + "   https://app.example/download");
		anchor.setReference("https://app.example/download");
		pageNoteParagraph.add(anchor);
		
		footerTable.addCell(pageNoteParagraph);
	}

	private void openFile( Context context,File myFile) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// getFileExtension reads a URI, where a "?" in the name is escaped. It returns the dot as
		// well, for example ".pdf", so the first character is dropped; without one there is no type.
		String ext = getFileExtension(Uri.fromFile(myFile).toString());
		String type = ext == null ? null : mime.getMimeTypeFromExtension(ext.substring(1));
		
		intent.setDataAndType(Uri.fromFile(myFile), type);
		// Starting an activity from a Context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to view the file, a toast is shown instead of an error.
			Toast.makeText(context, context.getResources().getString(R.string.NoHandlerForThisFileType), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Strips any query, takes everything from the last dot, and cuts at "%" or "/"; e.g.
	 * "My%20Doc.PDF" gives ".pdf", and "dir.v2/file" gives ".v2".
	 */
	private String getFileExtension(String uri) {

		if ( uri.indexOf("?") > -1 ) {
			uri = uri.substring(0, uri.indexOf("?"));
		}
        String extension=null;
        int dotIndex = uri.lastIndexOf(".");
        if(dotIndex == -1)
        {
        	return null;
        }
        else{
	        extension = uri.substring(uri.lastIndexOf("."));
	        if(extension.indexOf("%") > -1) {
				extension = extension.substring(0, extension.indexOf("%"));
            }
	        if(extension.indexOf("/") > -1) {
	            extension = extension.substring(0, extension.indexOf("/"));
            }
	        extension = extension.toLowerCase();
	        return extension;
        }
    }

}
