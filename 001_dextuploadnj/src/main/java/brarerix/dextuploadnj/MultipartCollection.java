package brarerix.dextuploadnj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * A collection class of the parsed form elements.
 * 
 */
public class MultipartCollection {
	/**
	 * The flat lists keep arrival order across all names. Each group maps a field name to its
	 * items, also in arrival order. Each item is held in both.
	 */
	private ArrayList<FormItem> formItems;
	private ArrayList<FileItem> fileItems;
	private HashMap<String, ArrayList<FormItem>> formGroups;
	private HashMap<String, ArrayList<FileItem>> fileGroups;

	/**
	 * Constructor.
	 */
	public MultipartCollection() {
		formItems = new ArrayList<FormItem>();
		fileItems = new ArrayList<FileItem>();
		formGroups = new HashMap<String, ArrayList<FormItem>>();
		fileGroups = new HashMap<String, ArrayList<FileItem>>();
	}

	/**
	 * Initialize the collection object.
	 */
	public void clear() {
		// Only drops references. Temporary files stay on disk unless deleteTempFiles runs first.
		formItems.clear();
		fileItems.clear();
		formGroups.clear();
		fileGroups.clear();
	}

	/**
	 * Delete all temporary files that have been uploaded.
	 */
	public void deleteTempFiles() {
		for (FileItem i : fileItems) {
			i.deleteTempFile();
		}
	}

	/**
	 * Register the form element object in the collection object.
	 * 
	 * @param item The form element object to register.
	 */
	public void addItem(FieldItem item) {
		if (null == item)
			throw new DEXTUploadNJException(
					"[DEXTNJ: Adding item to the collection.] The item to register the collection object does not allow NULL.");

		String name = item.getFieldName();

		// The cast relies on the reported type matching the class: a Form item must be a FormItem
		// and a File item a FileItem. A repeated name is appended to its group. A null name is a
		// valid HashMap key.
		if (MultipartType.Form == item.getItemType()) {
			formItems.add((FormItem) item);
			if (false == formGroups.containsKey(name)) {
				// Wrapped in a new ArrayList because Arrays.asList is fixed-size, and a later add
				// to the group would throw.
				formGroups.put(name, new ArrayList<FormItem>(Arrays.asList((FormItem) item)));
			} else {
				formGroups.get(name).add((FormItem) item);
			}
		} else if (MultipartType.File == item.getItemType()) {
			fileItems.add((FileItem) item);
			if (false == fileGroups.containsKey(name)) {
				fileGroups.put(name, new ArrayList<FileItem>(Arrays.asList((FileItem) item)));
			} else {
				fileGroups.get(name).add((FileItem) item);
			}
		} else {
			throw new DEXTUploadNJException(
					"[DEXTNJ: Adding item to the collection.] This form element type is not supported.");
		}
	}

	/**
	 * Get the number of text fields.
	 * 
	 * @return The number of text fields.
	 */
	public int getFormItemCount() {
		return formItems.size();
	}

	/**
	 * Get the number of file fields.
	 * 
	 * @return The number of file fields.
	 */
	public int getFileItemCount() {
		return fileItems.size();
	}

	/**
	 * Get the name list of the text field.
	 * 
	 * @return List of text field names.
	 */
	public Set<String> getFormGroupNames() {
		// Returns the live key view of the map. Removing from it drops groups here, and its
		// iteration order is unspecified.
		return formGroups.keySet();
	}

	/**
	 * Get the name list of the file field.
	 * 
	 * @return List of file field names.
	 */
	public Set<String> getFileGroupNames() {
		return fileGroups.keySet();
	}

	/**
	 * Get the text field instance by looking up the index.
	 * 
	 * @param index Look-up index of field element object.
	 * @return Instance of field element.
	 */
	public FormItem getFormItem(int index) {
		// An index outside 0 to count-1 throws IndexOutOfBoundsException.
		return formItems.get(index);
	}

	/**
	 * Get the file field instance by looking up the index.
	 * 
	 * @param index Look-up index of field element object.
	 * @return Instance of field element.
	 */
	public FileItem getFileItem(int index) {
		return fileItems.get(index);
	}

	/**
	 * Get a representative instance of a text field that belongs to the same field
	 * name.
	 * 
	 * @param name Field Element Name.
	 * @return Instance of field element or null.
	 */
	public FormItem getFormItem(String name) {
		if (true == formGroups.containsKey(name)) {
			ArrayList<FormItem> list = formGroups.get(name);
			// Groups are created with one element and never shrink, so index 0 is the first item
			// received under that name.
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Get text element instances belonging to the same field name.
	 * 
	 * @param name Field Element Name.
	 * @return Instance of field element or Empty collection.
	 */
	public ArrayList<FormItem> getFormItems(String name) {
		// Returns a new list, so callers can change it freely. The items themselves are shared.
		ArrayList<FormItem> items = new ArrayList<FormItem>();

		if (true == formGroups.containsKey(name)) {
			ArrayList<FormItem> list = formGroups.get(name);
			for (FormItem i : list) {
				items.add(i);
			}
		}
		return items;
	}

	/**
	 * Get a collection of all text elements.
	 * 
	 * @return Instance of field element or Empty collection.
	 */
	public ArrayList<FormItem> getFormItems() {
		ArrayList<FormItem> items = new ArrayList<FormItem>();
		for (FormItem i : formItems)
			items.add(i);
		return items;
	}

	/**
	 * Get a representative instance of a file field that belongs to the same field
	 * name.
	 * 
	 * @param name Field Element Name.
	 * @return Instance of field element or null.
	 */
	public FileItem getFileItem(String name) {
		if (true == fileGroups.containsKey(name)) {
			ArrayList<FileItem> list = fileGroups.get(name);
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Get file element instances belonging to the same field name.
	 * 
	 * @param name Field Element Name.
	 * @return Instance of field element or Empty collection.
	 */
	public ArrayList<FileItem> getFileItems(String name) {
		ArrayList<FileItem> items = new ArrayList<FileItem>();

		if (true == fileGroups.containsKey(name)) {
			ArrayList<FileItem> list = fileGroups.get(name);
			for (FileItem i : list) {
				items.add(i);
			}
		}
		return items;
	}

	/**
	 * Get a collection of all file elements.
	 * 
	 * @return Instance of field element or Empty collection.
	 */
	public ArrayList<FileItem> getFileItems() {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		for (FileItem i : fileItems)
			items.add(i);
		return items;
	}

}
