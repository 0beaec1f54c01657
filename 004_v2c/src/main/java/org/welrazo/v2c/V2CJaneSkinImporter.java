/*
 * Converts a chosen skin folder (an attrib.ini colour table, HTML templates and their images) into
 * one style.txt plus an image subfolder under a resource style directory. importSkin drives the
 * whole flow: it reads colour entries into TextAttrib objects, rewrites each template through
 * several regex passes into DIV blocks with derived CSS padding, and asks the user for a target
 * folder name. It then writes the CSS, templates and generated NG variants, and copies the images.
 * parseParameters and countBR are helpers for tag attributes and line-break counts. OverlapImage
 * and TextAttrib carry data between the parsing and writing stages.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class V2CJaneSkinImporter
{
  /**
   * Pixel height of one text line, used to turn counts of <BR> into CSS pixel offsets.
   */
  private final static int LINEHEIGHT=17;
  /**
   * The indices from HEADER to NEWMARK address the parallel arrays names, tags, cls, sbs, imgs and
   * styles in importSkin.
   */
  private final static int HEADER=0;
  private final static int RES=1;
  private final static int NEWRES=2;
  private final static int POPUPRES=3;
  private final static int BOOKMARK=4;
  private final static int NEWMARK=5;

  /**
   * Shared across calls so that the next import's chooser starts at the folder picked last time.
   */
  private static File vLastFolder;

  /**
   * Reads name=value pairs from a tag's attribute text, for example ` background="bg.png"
   * valign=bottom` gives background→bg.png and valign→bottom. Because of \G, parsing stops at the
   * first text that doesn't fit. Quotes are stripped, and an unquoted value runs up to the next
   * double quote or the end of the string.
   */
  private final static HashMap parseParameters(String s)
  {
    HashMap map=new HashMap();
    Matcher m=Pattern.compile("\\G(?s)\\s*(\\w+)\\s*=(\"[^\"<>]+\"|[^\"<>]+)").matcher(s);
    while (m.find())
    {
      String k=m.group(1);
      String v=m.group(2);
      if (v.length()>0&&v.charAt(0)=='\"') v=v.substring(1,v.length()-1);
      map.put(k,v);
    }
    return map;
  }

  /**
   * Counts non-overlapping, case-sensitive "<BR>" occurrences; for example "<2><BR><BR>" gives 2.
   */
  private final static int countBR(String s)
  {
    int n=0;
    for (int i=0;(i=s.indexOf("<BR>",i))>=0;i+=4) ++n;
    return n;
  }

  static final void importSkin()
  {
    JFileChooser fc=V2CSwingUtil.createFileChooser();
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    File lastFolder=vLastFolder;
    if (lastFolder!=null&&lastFolder.isDirectory())
      fc.setSelectedFile(lastFolder);
    if (fc.showOpenDialog(V2CMain.v2cMain)!=JFileChooser.APPROVE_OPTION) return;
    File folder=fc.getSelectedFile();
    if (folder==null) return;
    vLastFolder=folder;

    // Colour slots 0 to 19, filled from lines like TextAttribN=... in attrib.ini; slots stay null
    // when no line matches.
    TextAttrib[] textAttribs=new TextAttrib[20];
    File file=new File(folder,"attrib.ini");
    if (file.isFile())
    {
      BufferedReader br=V2CLocalFileHandler.getBufferedReader(file,"MS932");
      if (br!=null)
      {
        try
        {
          Matcher m=Pattern.compile("TextAttrib(\\d{1,2})=(\\d{2})([0-9A-Fa-f]{6}),(\\d{1,2})").matcher("");
          for (String s;(s=br.readLine())!=null;)
          {
            m.reset(s);
            if (m.matches())
            {
              int i=V2CMiscUtil.parseInt(m.group(1),-1);
              // Indices outside 0 to 19 are dropped silently, and any read error ends the loop
              // without a message.
              if (i>=0&&i<textAttribs.length)
                textAttribs[i]=new TextAttrib(m.group(2),m.group(3),m.group(4));
            }
          }
        }
        catch (Exception e)
        {
        }
        finally
        {
          V2CLocalFileHandler.closeReader(br);
        }
      }
    }
    // Matches one generated DIV block: group 4 holds the leading line breaks, group 5 the content
    // and group 6 the trailing line breaks, each break possibly preceded by nesting markers like
    // <2>.
    Pattern pat1=Pattern.compile("\\G([^<]*)(<DIV class=\"([^>\"]+)\">)((?:(?:<\\d+>)*<BR>)*)(.*?)((?:(?:<\\d+>)*<BR>)*)(</DIV>\n)");
    Pattern pat2=Pattern.compile("<(\\d+)>");
    // Maps template tags to output placeholders; a tag missing from this map is handled by the
    // branches below or dropped.
    HashMap tagMap=new HashMap();
    tagMap.put("BR","<BR>");
    tagMap.put("DD","<BR>");
    tagMap.put("NUMBER","<NUMBER>");
    tagMap.put("PLAINNUMBER","<NUMBER>");
    tagMap.put("NAME","<NAME>");
    tagMap.put("MAILNAME","<NAME>");
    tagMap.put("MAIL","<MAIL>");
    tagMap.put("DATE","<TIME><IDSET><AUXSET>");
    tagMap.put("THREADNAME","<THREADNAME>");
    tagMap.put("GETRESCOUNT","<GETRESCOUNT>");
    // Side paddings of the root block; they default to 8 and are replaced by the header BODY's
    // margins when those are present.
    int padL=8,padR=8;
    ArrayList images=new ArrayList(),
      bimages=new ArrayList(),balgns=new ArrayList();
    StringBuffer sbs[]=new StringBuffer[6];
    ArrayList imgs[]=new ArrayList[6];
    String names[]={"Header","Res","NewRes",null,"BookMark","NewMark"};
    String tags[]={"HEADER","RES","NEWRES",null,"BOOKMARK","NEWMARK"};
    String cls[]={"hdr","res","nres",null,"bkmk","newmk"};
    String styles[]=new String[6];
    ArrayList fonts=new ArrayList();
    int lastSpan=-1;
    // Index 3 has no template name, so each template is converted only for the non-null entries; a
    // missing or empty Res.html aborts the whole import.
    for (int i=0;i<names.length;++i)
    {
      String name=names[i];
      if (name==null) continue;
      file=new File(folder,name+".html");
      String text=V2CLocalFileHandler.restoreFromFile(file,"MS932");
      if (text==null||text.length()==0)
      {
        if (i==RES)
        {
          V2CSwingUtil.showErrorMessage("Res.htmlを読み込めません。","Janeスキンのインポート");
          return;
        }
        continue;
      }
      StringBuffer sb=new StringBuffer();
      sbs[i]=sb;
      // Keeps the content inside NOMARK comment markers, strips every other comment along with the
      // whitespace around it, and turns SAGE tags into colour slot 14.
      text=text.replaceAll("(?s)<!--NOMARKBEGIN/>(.*?)<NOMARKEND/-->","$1");
      text=text.replaceAll("(?s)\\s*<!--.*?-->\\s*","");
      text=text.replaceAll("<SAGE(?:ONLY)?/>","<SA i=\"14\"/>");
      // bDiv tells whether a DIV is open, divn numbers the next DIV, n counts <BR>s since the last
      // DIV boundary, and prelv is the current BLOCKQUOTE/DD nesting depth.
      boolean bDiv=true;
      int divn=1;
      int n=0;
      int prelv=0;
      boolean bMsg=false;
      Matcher m=Pattern.compile("\\G([^<]*)<(/?\\p{Alnum}+)([^<>]*)>").matcher(text);
      while (m.find())
      {
        String s0=m.group(1);
        // Text between tags is kept, but its CR and LF characters are removed.
        for (int j=0;j<s0.length();++j)
        {
          char c=s0.charAt(j);
          if (c!='\n'&&c!='\r') sb.append(c);
        }
        String s1=m.group(2).toUpperCase();
        String s2=m.group(3);
        if (s1.equals("BR")) ++n;
        String s;
        if (i==HEADER&&s1.equals("DD")) s=null;
        else s=(String)tagMap.get(s1);
        if (s!=null)
        {
          // After a MESSAGE has closed the previous DIV, the next mapped tag opens a new numbered
          // DIV such as "resdiv1".
          if (!bDiv)
          {
            sb.append("  <DIV class=\""+cls[i]+"div"+divn+"\">");
            ++divn;
            bDiv=true;
            n=0;
          }
          // Prefixes the current nesting depth as <N>; later passes turn the first such marker in
          // a DIV into 30 pixels of left indent per level.
          if (prelv>0)
          {
            sb.append('<');
            sb.append(prelv);
            sb.append('>');
          }
          sb.append(s);
        }
        else if (s1.equals("BODY"))
        {
          if (i!=HEADER) continue;
          HashMap map=parseParameters(s2);
          String t=(String)map.get("background");
          if (t!=null)
          {
            File f=new File(folder,t);
            if (f.isFile())
            {
              bimages.add(f);
              images.add(f);
              t=(String)map.get("valign");
              if (t==null) t="top";
              else t=t.toLowerCase();
              String u=(String)map.get("halign");
              if (u==null) u="left";
              else u=u.toLowerCase();
              // Stored as "halign valign", defaulting to "left top", to pair with this image in
              // background-position.
              balgns.add(new StringBuffer().append(u).append(' ').append(t).toString());
            }
          }
          t=(String)map.get("leftmargin");
          if (t!=null)
            padL=Math.max(V2CMiscUtil.parseInt(t),0);
          t=(String)map.get("rightmargin");
          if (t!=null)
            padR=Math.max(V2CMiscUtil.parseInt(t),0);
        }
        else if (s1.equals("FONT"))
        {
          if (i!=HEADER) continue;
          HashMap map=parseParameters(s2);
          s=(String)map.get("face");
          if (s!=null)
          {
            String[] t=V2CMiscUtil.split(s,',',true);
            if (t!=null)
              for (int j=0;j<t.length;++j)
              {
                String u=t[j].trim();
                if (u.length()>0) fonts.add(u);
              }
          }
        }
        else if (s1.equals("IMG"))
        {
          HashMap map=parseParameters(s2);
          String t=(String)map.get("src");
          File file2=new File(folder,t);
          if (file2.isFile())
          {
            String align=(String)map.get("align");
            if (align!=null&&align.equals("overlap"))
            {
              ArrayList vimgs=imgs[i];
              if (vimgs==null)
              {
                vimgs=new ArrayList();
                imgs[i]=vimgs;
              }
              // Overlap images become CSS backgrounds instead of inline tags, placed n lines below
              // the current DIV's top.
              vimgs.add(new OverlapImage(file2,n));
            }
            else
            {
              sb.append("<IMG src=\"image/");
              sb.append(file2.getName());
              sb.append("\">");
            }
            images.add(file2);
          }
        }
        else if (s1.equals("SA"))
        {
          HashMap map=parseParameters(s2);
          s=(String)map.get("i");
          // Records a colour switch as <SAn>; the second pass turns it into SPAN markup.
          sb.append("<SA");
          sb.append(s);
          sb.append('>');
        }
        else if (s1.equals("MESSAGE"))
        {
          // Only the first MESSAGE in a template is used; it gets its own "…msg" DIV, and later
          // content goes into a fresh DIV.
          if (bMsg||i!=RES&&i!=NEWRES&&i!=POPUPRES) continue;
          if (bDiv)
          {
            sb.append("</DIV>\n");
            bDiv=false;
            n=0;
          }
          sb.append("  <DIV class=\"");
          sb.append(cls[i]);
          sb.append("msg\">");
          if (prelv>0)
          {
            sb.append('<');
            sb.append(prelv);
            sb.append('>');
          }
          sb.append("<MESSAGE></DIV>\n");
          bMsg=true;
        }
        // nesting level of indented blocks
        if (s1.matches("/?(?:BLOCKQUOTE|DD)"))
        {
          if (s1.charAt(0)=='/') --prelv;
          else ++prelv;
        }
      }
      // The first DIV is opened here, as "…div0", because tags before the first MESSAGE need no
      // new DIV.
      sb.insert(0,"  <DIV class=\""+cls[i]+"div0\">");
      if (bDiv) sb.append("</DIV>\n");
      text=sb.toString();
      // Moves each colour marker past the nesting markers, breaks and DIV boundaries that directly
      // follow it, so the span starts at real content.
      text=text.replaceAll("(<SA\\d+>)((?:<\\d>|<BR>|</DIV>\\n  <DIV[^>]*>)+)","$2$1");
      // Line breaks at the start of a new DIV are moved before the previous </DIV>, so they become
      // trailing breaks that count toward bottom padding.
      text=text.replaceAll("(</DIV>\n  <DIV[^>]*>)((?:(?:<\\d+>)*<BR>)+)","$2$1");
      // Removes DIVs that contain nothing but nesting or colour markers.
      text=text.replaceAll("<DIV[^>]*>(?:<\\d+>|<SA\\d+>)*</DIV>","");
      int prevSA=-1;
      sb.setLength(0);
      // Second pass: turns <SAn> markers into SPANs, closing the span before each </DIV> and
      // reopening it after each <DIV, so spans never cross DIV boundaries.
      m=Pattern.compile("\\G([^<]*?)(<[^>]+>)([^<]*)",Pattern.DOTALL).matcher(text);
      int ks=0;
      while (m.find())
      {
        sb.append(m.group(1));
        String s=m.group(2);
        if (s.matches("<SA\\d+>"))
        {
          int j=V2CMiscUtil.parseInt(s,3,s.length()-1,-1);
          // Repeating the index that is already active, or naming an undefined slot, adds no span;
          // used slots are flagged so that only their CSS rules are written.
          if (j>=0&&j!=prevSA&&j<textAttribs.length)
          {
            TextAttrib ta=textAttribs[j];
            if (ta!=null)
            {
              ta.bUsed=true;
              if (prevSA>=0)
                sb.append("</SPAN>");
              prevSA=j;
              sb.append("<SPAN class=\"sa");
              sb.append(j);
              sb.append("\">");
            }
          }
        }
        else if (s.startsWith("<DIV"))
        {
          sb.append(s);
          if (prevSA>=0)
          {
            sb.append("<SPAN class=\"sa");
            sb.append(prevSA);
            sb.append("\">");
          }
        }
        else if (s.equals("</DIV>"))
        {
          if (prevSA>=0)
            sb.append("</SPAN>");
          sb.append(s);
        }
        else
        {
          sb.append(s);
          if (lastSpan<0&&s.equals("<TIME>"))
            lastSpan=prevSA;
        }
        sb.append(m.group(3));
      }
      // Moves break and nesting runs outside a closing </SPAN>, so pat1 can see them as the DIV's
      // trailing breaks.
      m=pat1.matcher(sb.toString().replaceAll("((?:<BR>|<\\d+>)+)(</SPAN>)","$2$1"));
      sb.setLength(0);
      text="";
      while (m.find())
      {
        String t3=m.group(3);
        // For example, two leading breaks, three trailing breaks and a <2> marker give "padding:
        // 35px 10px 34px 60px" (17*2+1, (3-1)*17, 2*30).
        int pt=LINEHEIGHT*countBR(m.group(4))+1;
        String t5=m.group(5);
        int pb=Math.max(countBR(m.group(6))-1,0);
        int ind=0;
        Matcher m1=pat2.matcher(t5);
        if (m1.find())
        {
          // Only the first nesting marker sets the indent; all markers are then removed, and the
          // leading and trailing breaks are replaced by the padding.
          t5=t5.replaceAll("<\\d+>","");
          int prelv1=V2CMiscUtil.parseInt(m1.group(1));
          ind=prelv1*30;
        }
        text=text+"."+t3+" {\n  padding: "+pt+"px 10px "+pb*LINEHEIGHT+"px "+(ind>0?ind:0)+"px;\n}\n";
        sb.append(m.group(1));
        sb.append(m.group(2));
        sb.append(t5);
        sb.append(m.group(7));
      }
      styles[i]=text;
      // Wraps the result in the section tag, for example <RES class="res"> … </RES>.
      String tag=tags[i];
      if (tag!=null)
      {
        String s="<"+tag;
        String c=cls[i];
        if (c!=null) s=s+" class=\""+c+"\"";
        sb.insert(0,s+">\n");
        sb.append("</"+tag+">");
      }
      // sb is the same object as sbs[i], so refilling it stores the final template for the writing
      // step.
      text=sb.toString();
      text=text.replaceAll("<SPAN [^>]+></SPAN>","");
      sb.setLength(0);
      sb.append(text);
    }
    if (!new V2CJaneSkinImportSP().showDialog()) return;
    String dirname=V2CJaneSkinImportSP.sLastDir;
    String errmsg=null;
    // The name must be an ASCII letter or digit followed by word characters, and Default and
    // Rectangle are reserved in any case.
    if (dirname.length()==0) errmsg="フォルダ名を指定してください。";
    else if (dirname.charAt(0)=='_')
      errmsg="フォルダ名を'_'から始めることはできません。";
    else if (!dirname.matches("\\p{Alnum}\\w*"))
      errmsg="フォルダ名に半角英数字または'_'以外の文字が含まれています。";
    else if (dirname.equalsIgnoreCase("Default")||dirname.equalsIgnoreCase("Rectangle"))
      errmsg=dirname+"はフォルダ名として使用できません。";
    if (errmsg!=null)
    {
      V2CSwingUtil.showErrorMessage(errmsg,"Janeスキンのインポート");
      return;
    }
    File dir=V2CLocalFileHandler.getResStyleDir(dirname);
    if (!dir.isDirectory()) dir.mkdirs();
    if (!dir.isDirectory())
    {
      V2CSwingUtil.showErrorMessage("フォルダを作成できません。","Janeスキンのインポート");
      return;
    }
    File file2=new File(dir,"style.txt");
    if (file2.exists()&&!V2CSwingUtil.showOKCancelDialog("既にstyle.txtが存在します。\n上書きしますか？","Janeスキンのインポート",JOptionPane.WARNING_MESSAGE))
      return;
    StringBuffer sb=new StringBuffer();
    // CSS padding order is top, right, bottom, left: one line height above and below, with the
    // BODY margins at the sides.
    sb.append("<STYLE>\n.root {\n  padding: ");
    sb.append(LINEHEIGHT);
    sb.append("px ");
    sb.append(padR);
    sb.append("px ");
    sb.append(LINEHEIGHT);
    sb.append("px ");
    sb.append(padL);
    sb.append("px;\n}\n");
    if (padL>0||padR>0)
      sb.append(".popuproot {\n  padding: 0px "+padR+"px 0px "+padL+"px;\n}\n");
    sb.append(".root,.popuproot {\n");
    if (fonts.size()>0)
    {
      // Font faces are written inside a CSS comment, so they don't take effect.
      sb.append("  /* font-family: ");
      for (int i=0;i<fonts.size();++i)
      {
        sb.append('\"');
        sb.append(fonts.get(i));
        sb.append("\",");
      }
      sb.setLength(sb.length()-1);
      sb.append("; */\n");
    }
    // Slot 0 gives the base text colour, unless its fields mark it as bSystem.
    TextAttrib ta=textAttribs[0];
    if (ta!=null&&!ta.bSystem)
      sb.append("  color: #"+ta.sColor+";\n");
    int n=bimages.size();
    if (n>0)
    {
      // Images are written newest first, and the position loop uses the same order, so each image
      // keeps its own alignment; the last comma is cut off.
      sb.append("  background-image:");
      for (int i=n-1;i>=0;--i)
      {
        sb.append(" url(\"image/");
        sb.append(((File)bimages.get(i)).getName());
        sb.append("\"),");
      }
      sb.setLength(sb.length()-1);
      sb.append(";\n  background-position:");
      for (int i=n-1;i>=0;--i)
      {
        sb.append(' ');
        sb.append(balgns.get(i));
        sb.append(',');
      }
      sb.setLength(sb.length()-1);
      sb.append(";\n  background-repeat: no-repeat;\n  background-attachment: fixed;\n  background-overflow: visible;\n");
    }
    sb.append("}\n");
    for (int i=0;i<imgs.length;++i)
    {
      ArrayList vimgs=imgs[i];
      if (vimgs!=null)
      {
        n=vimgs.size();
        sb.append('.'+cls[i]+" {\n");
        sb.append("  background-image:");
        for (int j=n-1;j>=0;--j)
        {
          sb.append(" url(\"image/");
          sb.append(((OverlapImage)vimgs.get(j)).vFile.getName());
          sb.append("\"),");
        }
        sb.setLength(sb.length()-1);
        sb.append(";\n  background-position:");
        for (int j=n-1;j>=0;--j)
        {
          // An overlap image with n breaks before it sits n*17 pixels from the top of its block;
          // with none it sits at "top".
          int nBR=((OverlapImage)vimgs.get(j)).nBR;
          sb.append(" left ");
          if (nBR>0)
          {
            sb.append(nBR*LINEHEIGHT);
            sb.append("px");
          }
          else sb.append("top");
          sb.append(',');
        }
        sb.setLength(sb.length()-1);
        sb.append(";\n  background-repeat: no-repeat;\n  background-overflow: visible;\n");
        sb.append("}\n");
      }
      String s=styles[i];
      if (s!=null)
        sb.append(s);
    }
    for (int i=0;i<textAttribs.length;++i)
    {
      ta=textAttribs[i];
      if (ta!=null&&ta.bUsed)
      {
        sb.append(".sa"+i+" {\n  color: #"+ta.sColor+";\n}\n");
      }
    }
    sb.append("</STYLE>");
    // Each template that was read is appended; Res and NewRes also get an NG variant.
    for (int i=0;i<sbs.length;++i)
    {
      StringBuffer sb2=sbs[i];
      if (sb2!=null)
      {
        sb.append("\n\n");
        sb.append(sb2.toString());
        if (i==RES||i==NEWRES)
        {
          sb.append("\n\n");
          // The NG variant replaces everything from <NAME> to the first </DIV> with a label and
          // <NGREASON>, and drops the mail, time, ID and message tags.
          String t=sb2.toString().replaceAll("<NAME>.*?</DIV>","非表示：<NGREASON></DIV>");
          t=t.replaceAll("<(?:MAIL|TIME|IDSET|AUXSET|MESSAGE)>","");
          t=t.replaceAll("<SPAN [^>]+></SPAN>","");
          // Renames the wrapper by slicing, for example "<RES …>…</RES>" becomes "<NGRES
          // …>…</NGRES>" and "<NEWRES …>…</NEWRES>" becomes "<NEWNGRES …>…</NEWNGRES>".
          String te;
          if (i==RES)
            te="<NG"+t.substring(1,t.length()-4)+"NGRES>";
          else
            te="<NEWNG"+t.substring(4,t.length()-4)+"NGRES>";
          sb.append(te);
        }
      }
    }
    sb.append("\n\n<FOOTER></FOOTER>\n");
    if (V2CJaneSkinImportSP.bLastApplyPopup)
      sb.append("\n<POPUP></POPUP>\n");
    String result=sb.toString();
    // The name and the popup choice come from the dialog's static fields, set by showDialog above.
    String prop=V2CJaneSkinImportSP.sLastName;
    if (prop.length()>0)
      result="<PROPERTY>\nName="+prop+"\n</PROPERTY>\n\n"+result;
    String encoding="UTF-8";
    // Output is built with "\n" and converted to the platform line separator before it is saved as
    // UTF-8.
    String lineSep=System.getProperty("line.separator");
    if (lineSep!=null&&!lineSep.equals("\n"))
      result=result.replaceAll("\n",lineSep);
    if (!V2CLocalFileHandler.saveToFile(file2,result,encoding))
    {
      V2CSwingUtil.showErrorMessage("style.txtを作成できませんでした。","Janeスキンのインポート");
      return;
    }
    // Images are copied only after style.txt is saved; background, overlap and inline images all
    // go into the "image" subfolder that the CSS and IMG paths point to.
    n=images.size();
    if (n>0)
    {
      File idir=new File(dir,"image");
      if (!idir.isDirectory()) idir.mkdirs();
      for (int i=0;i<n;++i)
      {
        File f=(File)images.get(i);
        V2CLocalFileHandler.copyFile(f,new File(idir,f.getName()),true);
      }
    }
    V2CSwingUtil.showInformationMessage("インポートを完了しました。","Janeスキンのインポート");
  }

  /**
   * An overlap image and the number of line breaks before it in its DIV, which becomes its
   * vertical background offset.
   */
  private final static class OverlapImage
  {
    final File vFile;
    final int nBR;

    OverlapImage(File file,int i)
    {
      vFile=file;
      nBR=i;
    }
  }

  /**
   * One colour entry from attrib.ini; bUsed is set during template conversion so that only
   * referenced slots produce .saN rules.
   */
  private final static class TextAttrib
  {
    final int iIndex;
    final String sColor;
    final int iStyle;
    final boolean bSystem;
    boolean bUsed;

    /**
     * s1 is the two-digit field before the colour, s2 the six hex digits, and s3 the trailing one-
     * or two-digit field.
     */
    TextAttrib(String s1,String s2,String s3)
    {
      iIndex=V2CMiscUtil.parseInt(s1);
      // BGR hex to RGB
      sColor=(s2.substring(4,6)+s2.substring(2,4)+s2.substring(0,2)).toLowerCase();
      // bSystem is true only for the exact pair "80" and "000008", and such an entry is skipped as
      // the base colour.
      bSystem=s1.equals("80")&&s2.equals("000008");
      iStyle=V2CMiscUtil.parseInt(s3);
    }
  }
}
