/*
 * Lists the system plans that can be bought and opens a plan's details when it is tapped. onCreate
 * wires the repository, toolbar, list and adapter, then calls getPlans. getPlans loads the plans
 * asynchronously, delivers the result on the main thread and keeps only available plans, which are
 * appended to the adapter's items. A failed load shows a Retry snackbar that calls getPlans again.
 * All subscriptions go into one CompositeDisposable, which is cleared in onDestroy.
 */
package flyp.android.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import flyp.android.R
import flyp.android.api.FlypAPI
import flyp.android.pojo.purchase.SystemPlan
import flyp.android.repository.RemoteRepository
import flyp.android.util.Prefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.text.NumberFormat

class SystemPlansActivity : FlypActivity() {

    lateinit var list: RecyclerView
    lateinit var progress: ProgressBar
    lateinit var toolbar: Toolbar
    /**
     * Holds every subscription started by getPlans, including retries, so onDestroy can drop them
     * together.
     */
    var disposable = CompositeDisposable()
    lateinit var remoteRepository: RemoteRepository
    lateinit var adapter: PlanAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_plans)

        remoteRepository = RemoteRepository(FlypAPI.instance, Prefs(this))
        list = findViewById(R.id.recyclerView)
        progress = findViewById(R.id.progress_bar)
        toolbar = findViewById(R.id.toolbar)
        val personas = personaDAO.allPersonas
        // The color key is one past the persona count: with 2 existing personas the key is "3".
        val color = assetManager.getPersonaColor((personas.size + 1).toString())
        toolbar.setBackgroundColor(color)

        toolbar.setTitle(getString(R.string.add_a_new_flyp_number))
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Runs with the tapped plan and opens its details with recharge set to false; the cast
        // requires SystemPlan to be Parcelable, and the plan choice is tracked only after the
        // activity is started.
        adapter = PlanAdapter {
            val intent = Intent(this, SystemPlanDetailsActivity::class.java)
            intent.putExtra("SystemPlan", it as Parcelable)
            intent.putExtra("recharge", false)
            startActivity(intent)
            statTracker.onChoosePlan("SystemPlans", it.systemPlanId)
        }
        list.adapter = adapter
        getPlans()
    }

    /**
     * Each call, whether from onCreate or from Retry, starts a new request and adds its
     * subscription to disposable.
     */
    private fun getPlans() {
        progress.visibility = View.VISIBLE
        disposable.add(
            remoteRepository.getSystemPlans()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response, error ->
                    progress.visibility = View.GONE
                    if (error == null) {
                        for (plan in response) Log.d("Plan", "${plan.systemPlanId} ${plan.isAvailable}")
                        // only plans that can currently be bought are listed
                        val items = response.filter { it.isAvailable }
                        adapter.items.addAll(items)
                        adapter.notifyItemRangeInserted(0, items.size)
                    } else {
                        // The error snackbar replaces any list content, and tapping Retry reruns
                        // this method.
                        onError(getString(R.string.error_server_title))
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A list still loading is no longer shown.
        disposable.clear()
    }

    private fun onError(text: String) {
        // LENGTH_INDEFINITE keeps the message up until it is dismissed or its action is tapped.
        val snack = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE)
        snack.setAction("Retry") {
            getPlans()
        }
        snack.show()
    }
    
    /**
     * Takes the click callback once, and rows hand it the plan at their bound position.
     */
    class PlanAdapter(val listener: (SystemPlan) -> Unit) : RecyclerView.Adapter<PlanAdapter.ViewHolder>() {
        
        val items : MutableList<SystemPlan> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_solo_plan, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The click lambda reads items[position] when tapped, using the position captured at
            // bind time.
            holder.bind(items[position]) { listener(items[position]) }
        }
        
        class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            
            var planMinutesLayout = view.findViewById<LinearLayout>(R.id.planLayout)
            var planSMSLayout = view.findViewById<LinearLayout>(R.id.planSMSLayout)
            lateinit var planPrice: TextView
            lateinit var countryFlag: ImageView
            lateinit var countryName: TextView
            lateinit var countryNumber: TextView
            lateinit var planMinutes: TextView
            lateinit var planSMS: TextView

            init {
                planPrice = view.findViewById(R.id.price)
                countryFlag = view.findViewById(R.id.countryFlag)
                countryName = view.findViewById(R.id.countryName)
                countryNumber = view.findViewById(R.id.countryNumber)
                planMinutes = view.findViewById(R.id.planMinutes)
                planSMS = view.findViewById(R.id.planSms)
            }

            fun bind(plan: SystemPlan, listener: () -> Unit) = with(view) {
                setOnClickListener { listener() }
                Glide.with(this).load(plan.getFlagUrl()).into(countryFlag)
                countryName.text = plan.getLabel()
                countryNumber.text = plan.shortDescription
                // Holders are recycled, so a row hidden for an earlier zero-count plan must be
                // shown again before the checks below.
                planMinutesLayout.visibility = View.VISIBLE
                planSMSLayout.visibility = View.VISIBLE
                
                // Unlimited wins over any count, a count of "0" hides the row, and otherwise a
                // count of "100" reads "100 minutes".
                when {
                    plan.isUnlimitedMinutes -> {
                        planMinutes.text = "Unlimited minutes"
                    }
                    plan.getMinutes() == "0" -> {
                        planMinutesLayout.visibility = View.GONE
                    }
                    else -> {
                        planMinutes.text = "${plan.getMinutes()} minutes"
                    }
                }
                when {
                    plan.isUnlimitedSms -> {
                        planSMS.text = "Unlimited SMS"
                    }
                    plan.getSms() == "0" -> {
                        planSMSLayout.visibility = View.GONE
                    }
                    else -> {
                        planSMS.text = "${plan.getSms()} SMS"
                    }
                }
                // Formats the amount with the default locale and no currency symbol, so 1234.5
                // shows as "1,234.5" in an English locale.
                planPrice.text = NumberFormat.getInstance().format(plan.amount.toDouble())
            }
        }
    }
}
