/*
 * Holds one link entry. Key, position and total are fixed when the item is built, while highlight,
 * offset, span, level and the attached LinkBean.Link are set afterwards through setters. Equality
 * and hashing rest on the key alone.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

public class LinkItem
{
   private int key;
   private int position;
   private int total;
   private boolean highlighted;
   private int offset;
   private int span;
   private LinkBean.Link link;
   private int level;
   private int extra = 0;

   /**
    * Position and total are stored as given, and nothing checks that position lies within total.
    */
   public LinkItem(int key, int position, int total)
   {
      super();
      this.key = key;
      this.position = position;
      this.total = total;
   }

   public int getTotal()
   {
      return total;
   }

   public int getKey()
   {
      return key;
   }

   public int getPosition()
   {
      return position;
   }

   public boolean isHighlighted()
   {
      return highlighted;
   }

   public void setHighlighted(boolean highlighted)
   {
      this.highlighted = highlighted;
   }

   /**
    * Two items with the same key are equal whatever their position, highlight or link, so
    * hash-based collections keep one entry per key. A null argument gives false.
    */
   @Override
   public boolean equals(Object o)
   {
      LinkItem linkItem = (LinkItem) o;
      return linkItem != null && linkItem.getKey() == key;
   }

   @Override
   public int hashCode()
   {
      return key;
   }

   public void setOffset(int offset)
   {
      this.offset = offset;
   }

   public int getOffset()
   {
      return offset;
   }

   public void setSpan(int span)
   {
      this.span = span;
   }

   public int getSpan()
   {
      return span;
   }

   public LinkBean.Link getLink()
   {
      return link;
   }

   public void setLink(LinkBean.Link link)
   {
      this.link = link;
   }

   public int getLevel()
   {
      return level;
   }

   public void setLevel(int level)
   {
      this.level = level;
   }
}
