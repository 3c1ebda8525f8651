// Stand-in for RecyclerView's AdapterHelper.UpdateOp. The code here only pools ops and compares
// them by identity, so the adapter change an op records is not modelled.
package recycler

class UpdateOp
