/*
 * Keeps a shared, lazily loaded list of V2CNGExItem rules persisted in ngx.txt, and gives each
 * thread a cached view of the rules that apply to it. restore reads the file once, save writes the
 * list back, and ClassStateSaver calls save when a save is requested. Time and expiration checks
 * update the items under the list's lock and request a save when any item changed. Instances
 * compare their own change count with the shared nLastChangeCount, so entryChanged makes every
 * instance recompute on its next getItems.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

public class V2CNGEx
{
	private static final String sSaveFile="ngx.txt";

	private static boolean bRrestored;
	private static ArrayList alItems=new ArrayList();
	private static final ClassStateSaver classStateSaver=new ClassStateSaver();
	/**
	 * Starts at 1 while each instance's nChangeCount starts at 0, so the first getItems on any
	 * instance always computes.
	 */
	private static int nLastChangeCount=1;
	static void entryChanged()
	{
		++nLastChangeCount;
	}
	static void requestSave()
	{
		classStateSaver.requestSave();
	}
	/**
	 * Returns the live shared list, not a copy.
	 */
	static ArrayList getAllItems()
	{
		restore();
		return alItems;
	}
	static synchronized void restore()
	{
		// The flag is set before reading, so a missing or failing file is not read again later.
		if(bRrestored){return;}
		bRrestored=true;
		BufferedReader r=V2CLocalFileHandler.getUserSaveFileReader(sSaveFile);
		if(r==null){return;}
		ArrayList al=alItems;
		try
		{
			for(String s; (s=r.readLine())!=null;)
			{
				if(s.length()==0){continue;}
				// Strips a leading byte order mark so the first line parses like the others.
				if(s.charAt(0)==0xFEFF)
				{
					s=s.substring(1);
				}
				V2CNGExItem itm=V2CNGExItem.createItem(s);
				if(itm!=null){al.add(itm);}
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			V2CLocalFileHandler.closeReader(r);
		}
	}
	static synchronized boolean save()
	{
		// Refuses to write before the list has been loaded, so an unloaded empty list never
		// overwrites the saved file.
		if(!bRrestored){return false;}
		V2CSaveFile tf=new V2CSaveFile(sSaveFile);
		BufferedWriter writer=null;
		if((writer=tf.getWriter())==null){return false;}
		try
		{
			ArrayList al=alItems;
			ArrayList vctDestination=new ArrayList();
			int nSize=al.size();
			for(int i=0; i<nSize; ++i)
			{
				((V2CNGExItem)al.get(i)).getSaveValue(vctDestination);
				int nPropSize=vctDestination.size();
				if(nPropSize>1)
				{
					writer.write(V2CPackedPropValue.createArraySaveString(
						(V2CPackedPropValue[])vctDestination.toArray(new V2CPackedPropValue[nPropSize])));
					writer.newLine();
				}
			}
			// setOK is reached only when every write in the loop succeeded; replaceTmpFile runs
			// after the writer is closed.
			tf.setOK();
		}
		catch(IOException ioe)
		{
			System.out.println(ioe.getMessage());
			System.out.println("  in saving NGEx");
		}
		finally
		{
			V2CLocalFileHandler.closeWriter(writer);
		}
		tf.replaceTmpFile();
		return true;
	}
	static void checkAppliedTimeChange()
	{
		checkAppliedTimeChange(V2CMiscUtil.currentTimeMins());
	}
	/**
	 * These checks work only on items already loaded. Every item is checked rather than stopping
	 * at the first change, so all items update their own state in a single pass.
	 */
	static void checkAppliedTimeChange(int nTime)
	{
		ArrayList al=alItems;
		synchronized(al)
		{
			int s=al.size();
			if(s==0){return;}
			boolean bChanged=false;
			for(int i=0; i<s; ++i)
			{
				if(((V2CNGExItem)al.get(i)).checkAppliedTimeChange(nTime))
				{
					bChanged=true;
				}
			}
			if(bChanged){classStateSaver.requestSave(false);}
		}
	}
	static void checkExpiration(int nNow)
	{
		ArrayList al=alItems;
		synchronized(al)
		{
			int s=al.size();
			if(s==0){return;}
			int nDefaultExpiration=V2CKeywordSet.getDefaultNGExExpiration();
			boolean bChanged=false;
			for(int i=0; i<s; ++i)
			{
				if(((V2CNGExItem)al.get(i)).checkExpiration(nNow, nDefaultExpiration))
				{
					bChanged=true;
				}
			}
			if(bChanged){classStateSaver.requestSave(false);}
		}
	}
	static void resetItemDescriptions()
	{
		ArrayList al=alItems;
		synchronized(al)
		{
			for(int i=al.size()-1; i>=0; --i)
			{
				((V2CNGExItem)al.get(i)).clearSummary();
			}
		}
	}

	final V2CThreadItem vThreadItem;
	private static class ClassStateSaver extends V2CClassStateSaver
	{
		ClassStateSaver(){super(60);}
		public void doSaveState(){save();}
	}

	V2CNGExItem[] vNGExItems;
	int nChangeCount;

	public V2CNGEx(V2CThreadItem vi){vThreadItem=vi;}
	/**
	 * Returns the cached array while no entry change has happened since it was built. Otherwise it
	 * keeps only active items whose thread title and URL conditions, when present, both match this
	 * thread. The result is null when there is no thread item, the list is empty or nothing
	 * matches, and that null is cached too.
	 */
	V2CNGExItem[] getItems()
	{
		if(nChangeCount>=nLastChangeCount)
		{
			return vNGExItems;
		}
		nChangeCount=nLastChangeCount;
		V2CNGExItem[] vResult=null;
		V2CThreadItem vi=vThreadItem;
		if(vi!=null)
		{
			restore();
			String sTitleToCheck=vi.getTitle();
			String sURLToCheck=vi.getFormalURLString();
			String[] sTemplateBuffer=null;
			String[] sSubjectTemplate=null;
			ArrayList al=alItems;
			synchronized(al)
			{
				int s=al.size();
				if(s>0)
				{
					// Slot 0 of each buffer holds the string being checked; checkString receives
					// the whole buffer.
					sTemplateBuffer=new String[2];
					sTemplateBuffer[0]=sTitleToCheck;
					sSubjectTemplate=new String[2];
					sSubjectTemplate[0]=sURLToCheck;
					// Collect the active items whose thread title and URL conditions match this thread
					ArrayList alMatched=new ArrayList();
					V2CNGExItem itmTmp;
					for(int i=0; i<s; ++i)
					{
						itmTmp=(V2CNGExItem)al.get(i);
						if(!itmTmp.isActive()){continue;}
						if(itmTmp.vNGExThreadTitle!=null)
						{
							if(!itmTmp.vNGExThreadTitle.checkString(sTitleToCheck, sTemplateBuffer)){continue;}
						}
						if(itmTmp.vNGExThreadURL!=null)
						{
							if(!itmTmp.vNGExThreadURL.checkString(sURLToCheck, sSubjectTemplate)){continue;}
						}
						alMatched.add(itmTmp);
					}
					if(alMatched.size()>0)
					{
						vResult=(V2CNGExItem[])alMatched.toArray(new V2CNGExItem[alMatched.size()]);
					}
				}
			}
		}
		vNGExItems=vResult;
		return vResult;
	}
}
