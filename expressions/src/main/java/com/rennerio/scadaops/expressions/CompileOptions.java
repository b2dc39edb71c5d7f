/*
 * Bundles the lookups and expectations a compile step checks an expression against. The two
 * shorter constructors fill in defaults and delegate to the canonical one, which validates the
 * components. withFunctions derives a copy that differs only in the function list. selfType,
 * expectedType and expectedElementType are never checked and may be null.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.expressions.FunctionType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Compile-time context: who owns the expression, what type each reference has, what the expression must produce,
 * and the allowed functions.
 *
 * @param ownerFolder the folder of the expression's owner.
 * @param referenceTypes path to its current type, or empty when nothing exists there.
 * @param selfType the owner's current type, or null.
 * @param expectedType the type the expression must produce, or null.
 * @param elementTypes array or map path to its current element type, or empty when that collection does not exist.
 * @param expectedElementType the element type the expression must produce, or null.
 * @param functions the functions allowed in this context.
 */
public record CompileOptions(
    String ownerFolder,
    Function<String, Optional<TypedValue.Kind>> referenceTypes,
    TypedValue.Kind selfType,
    TypedValue.Kind expectedType,
    Function<String, Optional<TypedValue.Kind>> elementTypes,
    TypedValue.Kind expectedElementType,
    List<FunctionType> functions) {

  /** Throws NullPointerException when ownerFolder, referenceTypes, elementTypes or functions is null. */
  public CompileOptions {
    Objects.requireNonNull(ownerFolder);
    Objects.requireNonNull(referenceTypes);
    Objects.requireNonNull(elementTypes);
    // List.copyOf throws on a null list or a null element, and it returns an unmodifiable list, so
    // later changes to the caller's list do not reach this record.
    functions = List.copyOf(functions);
  }

  /** Form without functions. */
  public CompileOptions(
      String ownerFolder,
      Function<String, Optional<TypedValue.Kind>> referenceTypes,
      TypedValue.Kind selfType,
      TypedValue.Kind expectedType,
      Function<String, Optional<TypedValue.Kind>> elementTypes,
      TypedValue.Kind expectedElementType) {
    // Delegates with an empty function list, so no function call is allowed in this context.
    this(ownerFolder, referenceTypes, selfType, expectedType, elementTypes, expectedElementType, List.of());
  }

  /** Form without element types, expected element type or functions. */
  public CompileOptions(
      String ownerFolder, Function<String, Optional<TypedValue.Kind>> referenceTypes, TypedValue.Kind selfType,
      TypedValue.Kind expectedType) {
    // The element lookup here always answers empty, so every array or map path reads as a
    // collection that does not exist, and no element type is expected.
    this(ownerFolder, referenceTypes, selfType, expectedType, path -> Optional.empty(), null);
  }

  /** This context with the given functions. */
  public CompileOptions withFunctions(List<FunctionType> functions) {
    // The canonical constructor copies the new list again, so the caller may keep changing its own
    // list.
    return new CompileOptions(
        ownerFolder, referenceTypes, selfType, expectedType, elementTypes, expectedElementType, functions);
  }
}
