/*
 * Holds the evaluation tree together with the parallel reference paths and kinds. Each evaluate
 * call builds a fresh Frame, runs the root against it, and converts the raw result with
 * Values.output. Every outcome becomes a Result, including a missing value, a failure or an
 * unexpected crash, so evaluate returns a value instead of throwing for these.
 */
package com.rennerio.scadaops.expressions;

import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A compiled expression; each evaluation uses its own {@link Frame}. */
final class CompiledProgram implements Program {

  private final String source;

  private final TypedValue.Kind resultType;

  private final TypedValue.Kind staticType;

  private final TypedValue.Kind expectedType;

  private final TypedValue.Kind expectedElement;

  private final TypedValue.Kind resultElement;

  private final String[] paths;

  private final TypedValue.Kind[] kinds;

  private final List<String> references;

  private final Optional<Duration> pollInterval;

  private final Eval root;

  /**
   * @param paths the references; the array is copied.
   * @param kinds the type of each reference, parallel to {@code paths}; the array is copied.
   * @param expectedType the type the result must have, or {@code null}.
   * @param expectedElement the element type the result must have, or {@code null}.
   * @param resultElement the element type of the result, or {@code null}.
   * @param root the evaluation root.
   */
  CompiledProgram(
      String source,
      TypedValue.Kind resultType,
      TypedValue.Kind staticType,
      TypedValue.Kind expectedType,
      TypedValue.Kind expectedElement,
      TypedValue.Kind resultElement,
      String[] paths,
      TypedValue.Kind[] kinds,
      Optional<Duration> pollInterval,
      Eval root) {
    this.source = source;
    this.resultType = resultType;
    this.staticType = staticType;
    this.expectedType = expectedType;
    this.expectedElement = expectedElement;
    this.resultElement = resultElement;
    this.paths = paths.clone();
    this.kinds = kinds.clone();
    // This list wraps the cloned array, not the caller's, so references stays fixed even if the
    // caller later changes its array.
    this.references = List.of(this.paths);
    this.pollInterval = pollInterval;
    this.root = root;
  }

  @Override
  public String source() {
    return source;
  }

  @Override
  public TypedValue.Kind resultType() {
    return resultType;
  }

  @Override
  public TypedValue.Kind resultElementType() {
    return resultElement;
  }

  @Override
  public List<String> references() {
    return references;
  }

  @Override
  public Optional<Duration> pollInterval() {
    return pollInterval;
  }

  @Override
  public Result evaluate(EvaluationContext context) {
    Objects.requireNonNull(context);
    // A new Frame per call means concurrent or repeated evaluations share no mutable state. The
    // frame collects the worst quality and the time returned in every Result.
    Frame frame = new Frame(context, paths, kinds);
    try {
      Object result = root.eval(frame);
      // The static type and the expected types drive the conversion, so a result can be adapted or
      // rejected here, after evaluation.
      TypedValue value = Values.output(result, staticType, expectedType, expectedElement);
      return new Result(value, frame.worst, frame.time, null);
    } catch (EvalError.Missing flow) {
      return new Result(Values.MISSING_VALUE, flow.quality, frame.time, flow.getMessage());
    } catch (EvalError.Failed flow) {
      return failure(frame, flow.getMessage());
    } catch (RuntimeException | StackOverflowError runtime) {
      // Only the exception class name is reported.
      return failure(frame, "Internal evaluation error (" + runtime.getClass().getSimpleName() + ")");
    }
  }

  /** A missing value with a bad expression-error quality; the message is clipped to 512 characters. */
  private static Result failure(Frame frame, String message) {
    // A null or empty message falls back to a fixed reason, so the quality always has a non-empty
    // explanation.
    String reason = message == null || message.isEmpty() ? "Evaluation failed" : clip(message, 512);
    Quality quality = Quality.of(QualityCode.BAD_EXPRESSION_ERROR, reason, null);
    return new Result(Values.MISSING_VALUE, quality, frame.time, reason);
  }

  private static String clip(String text, int max) {
    if (text.length() <= max) {
      return text;
    }
    // For example, with 600 characters and max 512, cut is 509, and 509 characters plus "..." give
    // exactly 512. If character 508 is a high surrogate, cut drops to 508 and the text is 511
    // characters long.
    int cut = max - 3;
    // Back off one char rather than split a surrogate pair.
    if (Character.isHighSurrogate(text.charAt(cut - 1))) {
      cut--;
    }
    return text.substring(0, cut) + "...";
  }

  @Override
  public String toString() {
    return "Program[" + source + "]";
  }
}
