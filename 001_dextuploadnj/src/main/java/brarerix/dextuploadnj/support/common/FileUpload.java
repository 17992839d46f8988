/*
 * Parses a multipart servlet request into a MultipartCollection of form and file items and exposes
 * them by index, name or group. prepare must run once before the getters, which otherwise read a
 * collection nothing has been added to; flush is allowed only before that point. saveAll writes
 * the eligible files. close deletes the collection's temporary files unless removingWhenClosing
 * was turned off, so the object fits try-with-resources.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.MultipartFormDataParser;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FileUpload implements Closeable
{
	// Constructor

	public FileUpload(HttpServletRequest request) {
		this(request, new Environment()) ;
	}
	public FileUpload(HttpServletRequest request, Environment environment) {
		// A null environment is rejected at once because parsing, charset choice and compact
		// filtering all read it; the request itself is not checked.
		if(null == environment) {
			throw new IllegalArgumentException("[DEXTNJ] Environment object does not allow NULL.");
		}
				
		this.setEnvironment(environment);
		this.request = request;
		this.completeParsing = false;
				
		this.collection = new MultipartCollection();
		this.setRemovingWhenClosing(true);
	}
	
	// Property
	
	private Environment environment;
	private MultipartCollection collection;
	private HttpServletRequest request;
	/**
	 * Set only after prepare finishes parsing; it stops a second parse and blocks flush
	 * afterwards.
	 */
	private boolean completeParsing;
	private boolean removingWhenClosing;
	
	public Environment getEnvironment() { return environment; }
	public void setEnvironment(Environment environment) { this.environment = environment; }
	
	public boolean isRemovingWhenClosing() { return removingWhenClosing; }
	public void setRemovingWhenClosing(boolean removingWhenClosing) { this.removingWhenClosing = removingWhenClosing; }
	
	// Instance Method - 
	// the method for processing to handle uploaded data from client
	
	@Override
	public void close() {
		if(true == this.isRemovingWhenClosing()) {
			collection.deleteTempFiles();
		}
	}
	
	public void flush() throws Exception {
		if(false == completeParsing) {
			// This parser is separate from the one parseData builds, and nothing is added to the
			// collection.
			MultipartFormDataParser parser = new MultipartFormDataParser(environment, request);
			
			parser.flush();
		}
		else {
			throw new IllegalStateException("[DEXTNJ] Flush method can not be called after request data paring analysis completed.");
		}
	}
		
	public void prepare() throws Exception {
		if(true == completeParsing) {
			throw new IllegalStateException("[DEXTNJ] Every request data has been already parsed.");
		}
		else {
			parseData(environment, collection, request, environment.getCharEncoding());
		}
		
		// Reached only if parseData returns normally; after an exception the flag stays false, so
		// prepare can be called again.
		completeParsing = true;
	}
	
	private void parseData(Environment env, MultipartCollection collection, HttpServletRequest request, String charsetName) throws Exception {
		FileItem file = null;
		MultipartItem item = null;
		MultipartFormDataParser parser = null;
		
		// With no charset in the environment, the parser is built without one.
		if(null == charsetName) {
			parser = new MultipartFormDataParser(env, request);
		}
		else {
			parser = new MultipartFormDataParser(env, request, charsetName);
		}
		
		while(null != (item = parser.parseNextItem()) ) {
			// Parts without a field name are skipped entirely, so they count toward neither the
			// form total nor the file total.
			if(null == item.getFieldName()) continue;
			
			if(MultipartType.Form == item.getItemType()) {
				collection.addItem(new MultipartFormItem(item));
			}
			else
			if(MultipartType.File == item.getItemType() ) {
				file = new MultipartFileItem(env, item);
				
				// In compact mode a file part that is not eligible is dropped rather than stored;
				// outside compact mode every file part is kept. Parts of any other type match
				// neither branch and are ignored.
				if(true == env.isCompact() ) {
					if(!file.isEligibleFile() ) continue;
				}
														
				collection.addItem(file);
			}
		}
	}
	
	public MultipartCollection getMultipartCollection() { return collection; }
	
	public int getFormItemCount() {
		return collection.getFormItemCount();
	}
	public int getFileItemCount() {
		return collection.getFileItemCount();
	}
	
	public Iterator<String> getFormItemNames() {
		return collection.getFormGroupNames().iterator();
	}
	
	public Iterator<String> getFileItemNames() {
		return collection.getFileGroupNames().iterator();
	}
	
	public FormItem getFormItem(int index) {
		return collection.getFormItem(index);
	}
	
	public FormItem getFormItem(String name) {
		return collection.getFormItem(name);
	}
	
	public String getFormItemValue(int index) {
		FormItem item = collection.getFormItem(index);

		// Returns null both when no item matches and when the matched item's value is null.
		if(item == null) {
			return null;
		}
		else {
			return item.getValue();
		}
	}
	
	public String getFormItemValue(String name) {
		FormItem item = collection.getFormItem(name);
		
		if(item == null) {
			return null;
		}
		else {
			return item.getValue();
		}
	}
	
	public List<FormItem> getFormItems(String name) {
		return collection.getFormItems(name);
	}
	
	public List<FormItem> getFormItems() {
		return collection.getFormItems();
	}
	
	public FileItem getFileItem(int index) {
		return collection.getFileItem(index);
	}
	
	public FileItem getFileItem(String name) {
		return collection.getFileItem(name);
	}
	
	public List<FileItem> getFileItems(String name) {
		return collection.getFileItems(name);
	}
	
	public List<FileItem> getFileItems() {
		return collection.getFileItems();
	}
	
	public void saveAll(String targetDirectoryPath, boolean overwrite, boolean copy) throws IOException
	{
		for(FileItem item : this.getFileItems() ) {
			// Ineligible files are skipped, and an IOException from one save stops the loop,
			// leaving later files unsaved.
			if(item.isEligibleFile() ) {
				item.save(targetDirectoryPath, overwrite, copy);
			}
		}
	}
	
	public void saveAll(String targetDirectoryPath, boolean overwrite) throws IOException {
		saveAll(targetDirectoryPath, overwrite, false);
	}
		
	public void saveAll(String targetDirectoryPath) throws IOException {
		saveAll(targetDirectoryPath, false, false);
	}

	public void saveAll(boolean overwrite, boolean copy) throws IOException
	{
		for(FileItem item : this.getFileItems() ) {
			if(item.isEligibleFile() ) {
				// Without a directory argument, each item saves to a location it determines
				// itself.
				item.save(overwrite, copy);
			}
		}
	}
	
	public void saveAll(boolean overwrite) throws IOException {
		saveAll(overwrite, false);
	}
	
	public void saveAll() throws IOException {
		saveAll(false, false);
	}
}
