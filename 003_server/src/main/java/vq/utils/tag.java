package vq.utils;

/**
 * A parsed tag: its name, its text between '<' and '>', and its attributes.
 */
public class tag {

   public String name;
   public String source;
   public kvlist modifiers = new kvlist();
}
