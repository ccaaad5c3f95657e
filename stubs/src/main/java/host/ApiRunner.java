// Stand-in for the Kingdee Cosmic platform (not the platform's code): the Open API gateway's part for the host; binds
// a method's parameters by name from the request body, answers an empty required parameter, and calls the method.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;

public class ApiRunner {

    /** The error code the gateway answers an empty required parameter with. */
    static final String PARAM_ERROR_CODE = "400";

    public static Object run(Class<?> apiClass, String method, JSONObject body) {
        JSONObject request = body == null ? new JSONObject() : body;
        Method target = findMethod(apiClass, method);
        Parameter[] parameters = target.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            if (!parameter.isNamePresent()) {
                throw new IllegalStateException(apiClass.getName() + " was compiled without -parameters");
            }
            String name = parameter.getName();
            Class<?> type = parameter.getType();
            Type genericType = parameter.getParameterizedType();
            Object value;
            if (request.containsKey(name)) {
                value = request.getObject(name, genericType);
            } else if (isModel(type)) {
                value = request.toJavaObject(type);
            } else {
                value = null;
            }
            ApiParam apiParam = parameter.getAnnotation(ApiParam.class);
            if (apiParam != null && apiParam.required() && isEmpty(value)) {
                String message = apiParam.message().isEmpty() ? name + "不能为空" : apiParam.message();
                return CustomApiResult.fail(PARAM_ERROR_CODE, message);
            }
            args[i] = value == null && type.isPrimitive() ? primitiveDefault(type) : value;
        }

        BDCtrlLogHelper.setLogSourceType(null);
        try {
            Object api = apiClass.getDeclaredConstructor().newInstance();
            return target.invoke(api, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Method findMethod(Class<?> apiClass, String name) {
        for (Method m : apiClass.getMethods()) {
            if (m.getName().equals(name) && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        throw new IllegalArgumentException(apiClass.getName() + " has no public method " + name);
    }

    /** A request model: annotated @ApiModel, or a plain bean (not a JDK, fastjson, primitive, array or enum type). */
    private static boolean isModel(Class<?> type) {
        if (type.isAnnotationPresent(ApiModel.class)) {
            return true;
        }
        if (type.isPrimitive() || type.isArray() || type.isEnum() || type.isInterface()) {
            return false;
        }
        String name = type.getName();
        return !(name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("com.alibaba.")
                || Date.class.isAssignableFrom(type));
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    private static Object primitiveDefault(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }
}
