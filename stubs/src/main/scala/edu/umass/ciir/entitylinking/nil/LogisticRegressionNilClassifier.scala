// Stand-in for edu.umass.ciir.entitylinking.nil.LogisticRegressionNilClassifier of the UMass CIIR
// libraries, which no registry serves; written from this project's callers (train on normalized
// vectors with NIL labels, predict giving the non-NIL and the NIL probability).
package edu.umass.ciir.entitylinking.nil

/** Binary logistic regression (L2 weight 1e-3; 500 steps of batch gradient descent at rate 0.5); label true means NIL. */
class LogisticRegressionNilClassifier {
  private var weights = Array[Double]()
  private var bias = 0.0

  def train(vectors: Seq[Array[Double]], labels: Seq[Boolean]): Unit = {
    val dim = if (vectors.isEmpty) 0 else vectors.map(_.length).max
    weights = new Array[Double](dim)
    bias = 0.0
    val n = math.max(vectors.size, 1)
    for (_ <- 1 to 500) {
      val grad = new Array[Double](dim)
      var gradBias = 0.0
      for ((x, y) <- vectors.zip(labels)) {
        val err = nilProbability(x) - (if (y) 1.0 else 0.0)
        for (i <- x.indices) grad(i) += err * x(i)
        gradBias += err
      }
      for (i <- 0 until dim) weights(i) -= 0.5 * (grad(i) / n + 1e-3 * weights(i))
      bias -= 0.5 * gradBias / n
    }
  }

  private def nilProbability(x: Array[Double]): Double = {
    var z = bias
    for (i <- 0 until math.min(x.length, weights.length)) z += weights(i) * x(i)
    1.0 / (1.0 + math.exp(-z))
  }

  /** Index 0: the probability that the query's answer is not NIL; index 1: that it is NIL. */
  def predict(vector: Array[Double], queryId: String): Array[Double] = {
    val p = nilProbability(vector)
    Array(1.0 - p, p)
  }
}
