package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the drag and drop transferables. The object itself travels under the subclass's own
 * flavor, an item under the flavor of its class, and an optional text as a string. All object
 * flavors are JVM-local, so a drop in this program receives the very object that was dragged.
 */
public abstract class V2CTransferable implements Transferable {

	/**
	 * Flavors made so far, by class name.
	 */
	private static final HashMap hmFlavors = new HashMap();

	final Object oData;
	final ArrayList alItemFlavors = new ArrayList();
	final ArrayList alItems = new ArrayList();
	String sStringValue;

	V2CTransferable(Object oData) {
		this.oData = oData;
	}

	/**
	 * The JVM-local flavor of a class. The same name always gives the same flavor.
	 */
	static DataFlavor getFlavor(String sClassName) {
		synchronized (hmFlavors) {
			DataFlavor df = (DataFlavor)hmFlavors.get(sClassName);
			if (df == null) {
				try {
					df = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + sClassName,
						null, V2CTransferable.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					throw (IllegalArgumentException)new IllegalArgumentException(sClassName).initCause(e);
				}
				hmFlavors.put(sClassName, df);
			}
			return df;
		}
	}

	static DataFlavor getFlavor(Class cClass) {
		return getFlavor(cClass.getName());
	}

	/**
	 * The flavor under which the object given to the constructor travels.
	 */
	abstract DataFlavor getTransferDataFlavor();

	/**
	 * Offers vItem as well, under the flavor of its class.
	 */
	void addItemFlavor(Object vItem) {
		alItemFlavors.add(getFlavor(vItem.getClass()));
		alItems.add(vItem);
	}

	void setStringValue(String sValue) {
		sStringValue = sValue;
	}

	public DataFlavor[] getTransferDataFlavors() {
		ArrayList al = new ArrayList();
		al.add(getTransferDataFlavor());
		al.addAll(alItemFlavors);
		if (sStringValue != null)
			al.add(DataFlavor.stringFlavor);
		return (DataFlavor[])al.toArray(new DataFlavor[al.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor df) {
		if (df.equals(getTransferDataFlavor()))
			return true;
		if (alItemFlavors.contains(df))
			return true;
		return sStringValue != null && df.equals(DataFlavor.stringFlavor);
	}

	public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException {
		if (df.equals(getTransferDataFlavor()))
			return oData;
		int i = alItemFlavors.indexOf(df);
		if (i >= 0)
			return alItems.get(i);
		if (sStringValue != null && df.equals(DataFlavor.stringFlavor))
			return sStringValue;
		throw new UnsupportedFlavorException(df);
	}
}
