package com.d2002.sdmu.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import sun.misc.URLClassPath;
import sun.reflect.generics.repository.ClassRepository;
import sun.reflect.generics.tree.ClassSignature;
import sun.reflect.generics.tree.ClassTypeSignature;
import sun.reflect.generics.tree.FormalTypeParameter;
import sun.reflect.generics.tree.SimpleClassTypeSignature;

public class Classes
{
  /**
   * Searches the class, then each superclass; interfaces are not searched. Returns null when no
   * class in the chain carries the annotation.
   */
  public static <A extends Annotation> A getAnnotation(@SuppressWarnings("rawtypes") Class clazz, Class<A> annotationClass)
  {
    A ann = (A)clazz.getAnnotation(annotationClass);
    if (ann == null)
    {
      if (clazz.getSuperclass() != null)
      {
        return getAnnotation(clazz.getSuperclass(), annotationClass);
      }
      else
      {
        return null;
      }
    }
    return ann;
  }

  /**
   * The first declaration found wins, so a subclass field hides a superclass field of the same
   * name. Returns null when no class in the chain declares it.
   */
  public static Field getDeclaredField(@SuppressWarnings("rawtypes") Class clazz,String name)
  {
    try
    {
      Field[] fields = clazz.getDeclaredFields();
      for (Field field: fields)
      {
      }

      return clazz.getDeclaredField(name);
    }
    catch (Exception e)
    {
      if (clazz.getSuperclass() != null)
      {
        return getDeclaredField(clazz.getSuperclass(), name);
      }
      else
      {
        return null;
      }
    }
  }

  public static void showDeclaredFields(@SuppressWarnings("rawtypes") Class clazz)
  {
    if (clazz == null)
    {
      return;
    }
    showDeclaredFields(clazz.getSuperclass());
  }

  /**
   * Subclass fields come first, then each superclass's; static fields and same-named fields are
   * all included.
   */
  public static Field[] getDeclaredFields(@SuppressWarnings("rawtypes") Class clazz)
  {
    ArrayList<Field> fields = new ArrayList<Field>();

    getDeclaredFields(clazz, fields);

    return fields.toArray(new Field[0]);
  }

  private static void getDeclaredFields(@SuppressWarnings("rawtypes") Class clazz,List<Field> fields)
  {
    Field[] fieldlist = clazz.getDeclaredFields();
    for (int index = 0;index < fieldlist.length;index++)
    {
      fields.add(fieldlist[index]);
    }

    if (clazz.getSuperclass() != null)
    {
      getDeclaredFields(clazz.getSuperclass(), fields);
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T getPrivateField(Object object, String name, Class<T> clazz)
  {
    return (T)getPrivateField(object, name);
  }

  /**
   * An unknown name ends in NullPointerException, since getDeclaredField then returns null.
   */
  public static Object getPrivateField(Object object, String name)
  {
    Field field = Classes.getDeclaredField(object.getClass(), name);
    field.setAccessible(true);
    try
    {
      return field.get(object);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static void setPrivateField(Object object, String name, Object value)
  {
    Field field = Classes.getDeclaredField(object.getClass(), name);
    field.setAccessible(true);
    try
    {
      field.set(object, value);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * The string is converted to the field's declared type by fromString.
   */
  public static void setPrivateField(Object object, String name, String value)
  {
    Field field = Classes.getDeclaredField(object.getClass(), name);
    field.setAccessible(true);
    try
    {
      Object val = fromString(field.getType(), value);
      field.set(object, val);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static Object fromString(@SuppressWarnings("rawtypes") Class clazz, String value) throws Exception
  {
    if (clazz.equals(String.class))
    {
      return value;
    }

    // Array items are split on ';' and empty items become null, so "1;;3" for Integer[] gives {1,
    // null, 3}.
    if (clazz.isArray())
    {
      String[] values = value.split(";");
      Object[] objects = (Object[])Array.newInstance(clazz.getComponentType(), values.length);

      for (int i = 0; i < values.length; i++)
      {
        if (values[i].length() == 0)
        {
          objects[i] = null;
        }
        else
        {
          objects[i] = fromString(clazz.getComponentType(), values[i]);
        }
      }

      return objects;
    }

    if (clazz.isPrimitive())
    {
      if (clazz.equals(int.class)) return Integer.valueOf(value);
      if (clazz.equals(boolean.class)) return Boolean.valueOf(value);
      if (clazz.equals(byte.class)) return Byte.valueOf(value);
      if (clazz.equals(double.class)) return Double.valueOf(value);
      if (clazz.equals(float.class)) return Float.valueOf(value);
      if (clazz.equals(short.class)) return Short.valueOf(value);
      if (clazz.equals(long.class)) return Long.valueOf(value);
    }
    // Enum constants match by exact name; no match falls through to the String constructor lookup,
    // which throws NoSuchMethodException.
    if (clazz.isEnum())
    {
      for (Object obj: clazz.getEnumConstants())
      {
        @SuppressWarnings("rawtypes")
        Enum enumerate = (Enum)obj;
        if (enumerate.name().equals(value))
        {
          return enumerate;
        }
      }
    }

    // Other types need a public constructor taking one String, as Integer or BigDecimal have.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    Constructor constructor = clazz.getConstructor(new Class[]
    {
      String.class
    });
    return constructor.newInstance(new Object[]
    {
      value
    });
  }

  public static Method getDeclaredMethod(@SuppressWarnings("rawtypes") Class clazz,String name,@SuppressWarnings("rawtypes") Class[] parms)
  {
    try
    {
      return clazz.getDeclaredMethod(name, parms);
    }
    catch (Exception e)
    {
      if (clazz.getSuperclass() != null)
      {
        return getDeclaredMethod(clazz.getSuperclass(), name, parms);
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Methods are appended subclass first; the list must not be null.
   */
  public static void getDeclaredMethods(@SuppressWarnings("rawtypes") Class clazz,List<Method> list)
  {
    if (list == null)
    {
      throw new InvalidParameterException("list cannot be null");
    }

    list.addAll(Arrays.asList(clazz.getDeclaredMethods()));

    if (clazz.getSuperclass() != null)
    {
      getDeclaredMethods(clazz.getSuperclass(), list);
    }
  }

  public static Method getPrivateMethod(Object object, String name, Object...parameters)
  {
    return getPrivateMethodWithArrayParameter(object, name, parameters);
  }

  /**
   * Parameter types come from the arguments' runtime classes, so a null argument throws
   * NullPointerException and a primitive parameter never matches a boxed argument. The first match
   * in list order wins, preferring subclass methods.
   */
  public static Method getPrivateMethodWithArrayParameter(Object object, String name, Object[] parameters)
  {
    Class<?>[] parameterTypes = new Class<?>[parameters.length];

    for (int i = 0; i < parameters.length; i++)
    {
      parameterTypes[i] = parameters[i].getClass();
    }

    List<Method> methods = new ArrayList<Method>();

    Classes.getDeclaredMethods(object.getClass(), methods);

    for (Method method: methods)
    {
      Class<?>[] methodeParameterTypes = method.getParameterTypes();
      if (method.getName().equals(name) && methodeParameterTypes.length == parameterTypes.length)
      {
        boolean hit = true;

        for (int i = 0; i < parameterTypes.length; i++)
        {
          if (!methodeParameterTypes[i].isAssignableFrom(parameterTypes[i]))
          {
            hit = false;
            break;
          }
        }

        if (hit)
        {
          return method;
        }
      }
    }

    return null;
  }

  public static Object invokePrivateMethod(Object object, String name,Object...parameters)
  {
    return invokePrivateMethodWithArrayParameter(object, name, parameters);
  }

  /**
   * Exceptions thrown by the invoked method are unwrapped and rethrown inside a RuntimeException.
   */
  public static Object invokePrivateMethodWithArrayParameter(Object object, String name,Object[] parameters)
  {
    Method method = Classes.getPrivateMethodWithArrayParameter(object, name, parameters);
    if (method == null)
    {
      throw new RuntimeException(new NoSuchMethodException(name + " on class " + object.getClass()));
    }
    method.setAccessible(true);
    try
    {
      if (object instanceof Class<?>)
      {
        return method.invoke(null, parameters);
      }
      else
      {
        return method.invoke(object, parameters);
      }
    }
    catch (InvocationTargetException e)
    {
      throw new RuntimeException(e.getTargetException());
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the bound of the index-th type parameter from the internal generic signature, so index 0
   * of a class declared with <T extends Bar> gives Bar. Returns null for an index out of range.
   */
  public static Class getGenericTypeClass(@SuppressWarnings("rawtypes") Class clazz, int index)
  {
    ClassRepository classRepository = (ClassRepository)Classes.invokePrivateMethod(clazz, "getGenericInfo");
    ClassSignature signature = (ClassSignature)Classes.getPrivateField(classRepository, "tree");
    FormalTypeParameter[] params = signature.getFormalTypeParameters();
    if (index >= 0 && index < params.length)
    {
      ClassTypeSignature paramSignature = (ClassTypeSignature)params[index].getBounds()[0];
      String paraClassName = "";
      for (int i=0;i< paramSignature.getPath().size();i++)
      {
        // Each path name gets a leading dot, and substring(1) drops the first one.
        paraClassName += "." + (paramSignature.getPath().get(i).getName());
      }

      try
      {
        return Class.forName(paraClassName.substring(1));
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the first actual type argument of the generic superclass; a superclass without type
   * arguments throws ClassCastException.
   */
  public static Class getGenericTypeSuperClass(@SuppressWarnings("rawtypes") Class clazz,int index)
  {
    ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
    return (Class) parameterizedType.getActualTypeArguments()[0];
  }

  /**
   * Each entry pairs the loader's base URL with the jar name, or with the base again for a
   * directory; src.zip jars are skipped. This relies on sun.misc internal field names.
   */
  @SuppressWarnings("unchecked")
  public static URL[][] getURLOfClassLoader()
  {
    ArrayList<URL[]> urls = new ArrayList<URL[]>();

    try
    {
      // Reads the internal loader list of the context class loader's URLClassPath

      URLClassPath ucp = (URLClassPath)Classes.getPrivateField(Thread.currentThread().getContextClassLoader(),"ucp" , URLClassPath.class);
      ArrayList<Object> loaders = (ArrayList<Object>)Classes.getPrivateField(ucp, "loaders" , ArrayList.class);

      for (Object loader: loaders)
      {
        if (loader.getClass().getCanonicalName().equals("sun.misc.URLClassPath.JarLoader"))
        {
          URL base = (URL)Classes.getPrivateField(loader,"base" , URL.class);
          JarFile jar = (JarFile)Classes.getPrivateField(loader,"jar" , JarFile.class);
          String name = (String)Classes.getPrivateField(jar,"name" , String.class);
          if (!name.endsWith("src.zip"))
          {
            urls.add(new URL[]{base, new URL(name)});
          }
        }

        if (loader.getClass().getCanonicalName().equals("sun.misc.URLClassPath.FileLoader"))
        {
          URL base = (URL)Classes.getPrivateField(loader,"base" , URL.class);
          urls.add(new URL[]{base, base});
        }
      }

      return urls.toArray(new URL[][]{});
    }
    catch (Throwable t)
    {
      throw new RuntimeException(t);
    }
  }

}
