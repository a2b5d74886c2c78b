package com.norlavia.android.commons.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class TypeResolver {

    public static class TypeBinding {
        public Type resolvedType;
        public Type typeVariable;

        public TypeBinding(Type resolvedType, Type typeVariable) {
            this.resolvedType = resolvedType;
            this.typeVariable = typeVariable;
        }
    }

    /**
     * Returns the field's type as seen from clazz. resolvedType is a concrete type when known;
     * otherwise typeVariable is the matching parameter of clazz for a subclass to continue from.
     * Both stay null when clazz's superclass is not parameterized.
     */
    public static TypeBinding resolveFieldType(Class<?> clazz, Field field) {
        TypeBinding typeBinding = new TypeBinding(null, null);

        // Если поле не является шаблонным - возвращаем тип поля
        if (!(field.getGenericType() instanceof TypeVariable)) {
            typeBinding.resolvedType = field.getGenericType();
            return typeBinding;
        }

        // Получение шаблонного типа поля
        TypeVariable<?> variable = (TypeVariable<?>) field.getGenericType();
        // Null for Object; the check below returns before it is used.
        Class<?> superClass = clazz.getSuperclass();

        // Получение шаблонных типов родительского класса
        if (!(clazz.getGenericSuperclass() instanceof ParameterizedType)) {
            return typeBinding;
        }

        ParameterizedType parameterizedType = (ParameterizedType) clazz.getGenericSuperclass();
        TypeVariable<?>[] parentTypes = superClass.getTypeParameters();

        // Разрешение типа в разманеную переменную (если у родительного класса есть генерик)
        if (!Object.class.equals(parameterizedType)) {
            // Если поле принадлежит родительному - дальше разрешаем только его тип
            if (field.getDeclaringClass().equals(superClass)) {
                // Start from superClass's own variable and map it through clazz's type arguments
                // below.
                typeBinding.typeVariable = variable;
                typeBinding.resolvedType = null;
            } else {
                // Resolve within superClass first; the result may still be one of its variables.
                typeBinding = resolveFieldType(superClass, field);
            }
        }

        // Разрешение типа из переменной в обычный (потомок задал тип явно)
        if (typeBinding.resolvedType == null || typeBinding.resolvedType instanceof TypeVariable) {
            for (int i = 0; i < superClass.getTypeParameters().length; i++) {
                TypeVariable<?> typeVariable = parentTypes[i]; // Шаблонный тип предка

                // Пропускаем, если переменная поля не совпадает с переменной предка
                if (!typeBinding.typeVariable.equals(typeVariable)) {
                    continue;
                }

                // Получаем фактический тип
                typeBinding.resolvedType = parameterizedType
                        .getActualTypeArguments()[i]; // Фактический тип поля
                TypeVariable<?>[] typeParameters = clazz.getTypeParameters();

                // Что бы получить новое имя - найдём переменную с исключительно таким же именем
                if (typeParameters.length > 0) {
                    for (TypeVariable<?> typeParameter : typeParameters) {
                        TypeVariable<?> resolveType;
                        if (typeBinding.resolvedType instanceof TypeVariable) {
                            resolveType = (TypeVariable<?>) typeBinding.resolvedType;
                        } else {
                            resolveType = typeVariable;
                        }

                        if (resolveType.getName().equals(typeParameter.getName())) {
                            typeBinding.typeVariable = typeParameter;
                            break;
                        }
                    }
                }

                break;
            }
        }

        return typeBinding;
    }
}
