package vq.utils;

/**
 * An entry of a kolist: a key and an object.
 */
public class koentry extends klentry {

   public Object object;

   public koentry(String key, Object object) {
      super(key);
      this.object = object;
   }
}
