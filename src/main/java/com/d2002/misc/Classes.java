package com.d2002.misc;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.io.File;
import java.lang.reflect.Type;
import java.lang.invoke.MethodType;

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
   * The class whose members are looked up: a Class stands for its own static members.
   */
  private static Class<?> classOf(Object object)
  {
    return object instanceof Class ? (Class<?>)object : object.getClass();
  }

  /**
   * An unknown name ends in NullPointerException, since getDeclaredField then returns null. With a
   * Class as object, the static field of that class is used.
   */
  public static Object getPrivateField(Object object, String name)
  {
    Field field = Classes.getDeclaredField(classOf(object), name);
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
    Field field = Classes.getDeclaredField(classOf(object), name);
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
    Field field = Classes.getDeclaredField(classOf(object), name);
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
      Object objects = Array.newInstance(clazz.getComponentType(), values.length);

      for (int i = 0; i < values.length; i++)
      {
        if (values[i].length() == 0)
        {
          Array.set(objects, i, null);
        }
        else
        {
          Array.set(objects, i, fromString(clazz.getComponentType(), values[i]));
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
      if (clazz.equals(char.class)) return Character.valueOf(value.charAt(0));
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
   * A boxed argument matches its primitive parameter and a null argument matches any reference
   * parameter. With a Class as object, the methods of that class are searched (static methods).
   * The first match in list order wins, preferring subclass methods.
   */
  public static Method getPrivateMethodWithArrayParameter(Object object, String name, Object[] parameters)
  {
    if (parameters == null) parameters = new Object[0];

    List<Method> methods = new ArrayList<Method>();

    Classes.getDeclaredMethods(classOf(object), methods);

    for (Method method: methods)
    {
      Class<?>[] methodeParameterTypes = method.getParameterTypes();
      if (method.getName().equals(name) && methodeParameterTypes.length == parameters.length)
      {
        boolean hit = true;

        for (int i = 0; i < parameters.length; i++)
        {
          if (!isAssignable(methodeParameterTypes[i], parameters[i]))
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

  private static boolean isAssignable(Class<?> type, Object value)
  {
    if (value == null) return !type.isPrimitive();
    if (type.isPrimitive()) type = MethodType.methodType(type).wrap().returnType();
    return type.isInstance(value);
  }

  public static Object invokePrivateMethod(Object object, String name,Object...parameters) throws Exception
  {
    return invokePrivateMethodWithArrayParameter(object, name, parameters);
  }

  /**
   * Exceptions thrown by the invoked method are unwrapped and rethrown as they are.
   */
  public static Object invokePrivateMethodWithArrayParameter(Object object, String name,Object[] parameters) throws Exception
  {
    Method method = Classes.getPrivateMethodWithArrayParameter(object, name, parameters);
    if (method == null)
    {
      throw new NoSuchMethodException(name + " on " + (object instanceof Class ? object : object.getClass()));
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
      if (e.getTargetException() instanceof Error) throw (Error)e.getTargetException();
      throw (Exception)e.getTargetException();
    }
  }

  /**
   * Reads the bound of the index-th type parameter from the internal generic signature, so index 0
   * of a class declared with <T extends Bar> gives Bar. Returns null for an index out of range.
   */
  public static Class getGenericTypeClass(@SuppressWarnings("rawtypes") Class clazz, int index)
  {
    java.lang.reflect.TypeVariable<?>[] params = clazz.getTypeParameters();
    if (index >= 0 && index < params.length)
    {
      return toClass(params[index].getBounds()[0]);
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the index-th (1 for the first) actual type argument of the generic superclass, or null
   * when the superclass has no type arguments.
   */
  public static Class getGenericTypeSuperClass(@SuppressWarnings("rawtypes") Class clazz,int index)
  {
    if (!(clazz.getGenericSuperclass() instanceof ParameterizedType)) return null;
    ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
    return toClass(parameterizedType.getActualTypeArguments()[index - 1]);
  }

  private static Class<?> toClass(Type type)
  {
    if (type instanceof ParameterizedType) return (Class<?>)((ParameterizedType)type).getRawType();
    return type instanceof Class ? (Class<?>)type : null;
  }

  /**
   * Each entry of the class path gives its URL twice (as base and as jar or directory); src.zip
   * jars are skipped.
   */
  public static URL[][] getURLOfClassLoader()
  {
    ArrayList<URL[]> urls = new ArrayList<URL[]>();

    try
    {
      for (String name: System.getProperty("java.class.path").split(File.pathSeparator))
      {
        URL base = new File(name).toURI().toURL();
        if (!name.endsWith("src.zip"))
        {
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

  /**
   * Same as invokePrivateMethod, but a failure only returns null (and is logged when log is true).
   */
  public static Object invokePrivateMethodNoException(boolean log, Object object, String name, Object...parameters)
  {
    try
    {
      return invokePrivateMethod(object, name, parameters);
    }
    catch (Exception e)
    {
      if (log) Logger.logException(e);
      return null;
    }
  }

  /**
   * Invokes the method in a background thread; a failure is logged.
   */
  public static void invokePrivateMethodInSwingWorker(final Object object, final String name, final Object...parameters)
  {
    new SwingWorker()
    {
      public Object construct()
      {
        return invokePrivateMethodNoException(true, object, name, parameters);
      }
    }.start();
  }

  private static final Map<String, String> displayClassNames = new ConcurrentHashMap<String, String>();

  /**
   * Registers the display name of the calling class (called from its static block).
   */
  public static void registerDisplayClassName(String displayName)
  {
    Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
    displayClassNames.put(caller.getName(), displayName);
  }

  /**
   * Returns the display name registered by the class, or defaultName. The class is initialised
   * first, so that its static block has registered the name.
   */
  public static String getDisplayClassName(@SuppressWarnings("rawtypes") Class clazz, String defaultName)
  {
    // A null class, such as no CSI chosen yet, gives defaultName.
    if (clazz == null) return defaultName;
    try
    {
      Class.forName(clazz.getName(), true, clazz.getClassLoader());
    }
    catch (Throwable t)
    {
      Logger.logWarning(t);
    }
    String name = displayClassNames.get(clazz.getName());
    return name == null ? defaultName : name;
  }

  /**
   * The field marked with DefaultName, or else the method marked with it that takes parameterCount
   * parameters, made accessible; null when no member is marked (superclasses are searched when
   * inherited is true).
   */
  private static AccessibleObject getDefaultNameMember(Object object, boolean inherited, int parameterCount)
  {
    for (Class<?> c = object.getClass(); c != null; c = inherited ? c.getSuperclass() : null)
    {
      for (Field field: c.getDeclaredFields())
      {
        if (field.isAnnotationPresent(DefaultName.class))
        {
          field.setAccessible(true);
          return field;
        }
      }
      for (Method method: c.getDeclaredMethods())
      {
        if (method.isAnnotationPresent(DefaultName.class) && method.getParameterTypes().length == parameterCount)
        {
          method.setAccessible(true);
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Returns the value of the field or method marked with DefaultName, or defaultName when no
   * member is marked (superclasses are searched when inherited is true).
   */
  public static String getDisplayName(Object object, boolean inherited, String defaultName)
  {
    try
    {
      AccessibleObject member = getDefaultNameMember(object, inherited, 0);
      if (member == null) return defaultName;
      Object value = member instanceof Field ? ((Field)member).get(object) : ((Method)member).invoke(object);
      return value == null ? defaultName : value.toString();
    }
    catch (Exception e)
    {
      Logger.logWarning(e);
    }
    return defaultName;
  }

  /**
   * Sets the field marked with DefaultName, or calls the one-argument method marked with it;
   * nothing happens when no member is marked (superclasses are searched when inherited is true).
   */
  public static void setDefaultName(Object object, boolean inherited, String name)
  {
    try
    {
      AccessibleObject member = getDefaultNameMember(object, inherited, 1);
      if (member instanceof Field)
        ((Field)member).set(object, fromString(((Field)member).getType(), name));
      else if (member != null)
        ((Method)member).invoke(object, name);
    }
    catch (Exception e)
    {
      throw Misc.makeRuntimeException(e);
    }
  }

}
